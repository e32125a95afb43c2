/*
 * Tariff tree node that runs a separate operator tariff tree, named by tariffTreeId in its data,
 * and copies that tree's config, cost addition and minimum cost back to the parent request under
 * names prefixed with "oper". The nested tree is built on the first request that carries a
 * connection, kept in the field, and reloaded later only when it is no longer current.
 */
package seltevo.billing.server.voiceip;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.Connection;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Узел дерева, выполняющий дерево тарифных планов оператора
 */
public class ExecuteOperatorTariffTreeNode extends DefaultTariffTreeNode
{
    private int tariffTreeId = -1;
    private TariffModuleTree tree = null;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );
        Map<String, String> params = getDataInHash();
        // A missing or unparsable tariffTreeId becomes -1.
        tariffTreeId = Utils.parseInt( params.get( "tariffTreeId" ), -1 );
    }

    public void processRequest( TariffRequest parentRequest )
    {
        // при ресете просто выходим
        if( "reset".equals( parentRequest.getRequestParam( "action" ) ) )
        {
            return;
        }
        Connection con = (Connection) parentRequest.getRequestParam( "con" );

        // Without a connection the tree can be neither loaded nor checked, so the node adds no
        // response.
        if( con == null )
        {
            return;
        }
        if( tree == null )
        {
            // The tree's module name and module id are taken from the parent request.
            tree = new TariffModuleTree(
                    (String) parentRequest.getRequestParam( "module" ),
                    tariffTreeId,
                    (Integer) parentRequest.getRequestParam( "mid" ) );
            tree.load( new TariffTreeBuilder( con ) );
        }
        else
        {
            // Проверяем актуальность
            TariffTreeBuilder ttb = new TariffTreeBuilder( con );
            if( !tree.isActual( ttb ) )
            {
                tree.load( ttb );
            }
        }

        if( tree != null )
        {
            // A fresh request keeps the operator tree's responses apart from the parent's; only
            // the parameters listed here are copied in.
            TariffRequest req = new TariffRequest();
            req.setRequestParam( "zdf", parentRequest.getRequestParam( "zdf" ) );
            req.setRequestParam( "costMapCache", parentRequest.getRequestParam( "costMapCache" ) );
            req.setRequestParam( "sid", parentRequest.getRequestParam( "sid" ) );
            req.setRequestParam( "call_type", parentRequest.getRequestParam( "call_type" ) );
            req.setRequestParam( "time", parentRequest.getRequestParam( "time" ) );
            req.setRequestParam( "phone", parentRequest.getRequestParam( "phone" ) );
            req.setRequestParam( "phone_original", parentRequest.getRequestParam( "phone_original" ) );
            req.setRequestParam( "port_to", parentRequest.getRequestParam( "port_to" ) );
            req.setRequestParam( "port_from", parentRequest.getRequestParam( "port_from" ) );
            req.setRequestParam( "operatorId", parentRequest.getRequestParam( "operatorId" ) );

            tree.processRequest( req );

            Object value = req.getResponseParam( "config" );
            // Responses are renamed so that they do not overwrite the parent tree's own config,
            // cost_addition and min_cost.
            parentRequest.setResponseParam( "operconfig", value );

            value = req.getResponseParam( "cost_addition" );
            parentRequest.setResponseParam( "opercost_addition", value );
            value = req.getResponseParam( "min_cost" );
            parentRequest.setResponseParam( "opermin_cost", value );
        }
        else parentRequest.addError( "Tree id=" + tariffTreeId + " not found!" );
    }
}
