/*
 * Tariff tree node that lets a request reach its children only when the request's operatorId
 * matches the id in the node's data; reset requests always pass through.
 */
package seltevo.billing.server.voiceip;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Узел дерева тарифных планов.
 * Имеет в своих данных идентификатор оператора и
 * передаёт запрос дочерним узлам только для этого оператора.
 */
public class OperatorTariffTreeNode extends DefaultTariffTreeNode
{
    private int operatorId = -1;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init(data, deep, nodeId);
        Map<String,String> params = getDataInHash();
        // A missing or unparsable operatorId becomes -1.
        operatorId = Utils.parseInt( params.get( "operatorId" ), -1 );
    }

    public void processRequest( TariffRequest request )
    {
        if( "reset".equals( request.getRequestParam( "action" ) ) )
        {
            processForChilds( request );
            return;
        }

        Integer operatorId = (Integer) request.getRequestParam( "operatorId" );

        // A request without operatorId never matches; the Integer is unboxed, so ids compare by
        // value.
        if( operatorId != null
                && operatorId == this.operatorId )
        {
            processForChilds( request );
        }
    }

}
