// Stand-in for the billing host: the value of a contract's email parameter.
package seltevo.billing.server.contract.bean;

public class ContractEmailParamValue
{
    private String email;

    public String getEmail()
    {
        return email;
    }

    public void setEmail( String email )
    {
        this.email = email;
    }
}
