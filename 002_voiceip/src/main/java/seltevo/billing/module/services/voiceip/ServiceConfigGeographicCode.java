/*
 * Keeps the voice geographic-code configuration but supplies a new DestinationsDirectory as the
 * destination directory.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.tariff.directory.Directory;

public class ServiceConfigGeographicCode extends seltevo.billing.module.tariff.voice.ServiceConfigGeographicCode {

    @Override
	protected Directory getDestDir() {
        return new DestinationsDirectory();
    }
}
