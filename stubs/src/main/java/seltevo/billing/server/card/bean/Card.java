// Stand-in for the billing host: a prepaid card.
package seltevo.billing.server.card.bean;

public class Card
{
}
