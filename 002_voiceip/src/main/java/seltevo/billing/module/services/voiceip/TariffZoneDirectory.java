/*
 * A table-backed directory over voiceip_tariff_zone. toString returns its display title.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class TariffZoneDirectory extends TableDirectory {
    protected String getTableName() {
        return "voiceip_tariff_zone";
    }
    
    @Override
	public String toString() {
		return "Справочник тарифных зон";
	}
}
