/*
 * Makes VoiceTariffConfigTreeNode available under this package's name, without adding members.
 */
package seltevo.billing.server.voiceip;

import seltevo.billing.server.tariff.VoiceTariffConfigTreeNode;

public class TariffConfigTreeNode
    extends VoiceTariffConfigTreeNode
{}
