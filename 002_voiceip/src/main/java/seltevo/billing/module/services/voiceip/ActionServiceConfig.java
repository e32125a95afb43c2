/*
 * Empty subclass of ActionServiceConfigBase, declared in the voiceip package.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.services.ActionServiceConfigBase;

public class ActionServiceConfig extends ActionServiceConfigBase {}
