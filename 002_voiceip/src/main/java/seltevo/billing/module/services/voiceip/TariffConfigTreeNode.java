/*
 * Reuses the voice tariff configuration tree node unchanged, with no added members.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.tariff.VoiceTariffConfigTreeNode;

public class TariffConfigTreeNode extends VoiceTariffConfigTreeNode {
}
