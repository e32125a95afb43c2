/*
 * Tariff directory whose rows live in the voiceip_dest table, listed as the destinations
 * directory.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.tariff.directory.TableDirectory;

public class DestinationsDirectory extends TableDirectory
{

	@Override
	protected String getTableName()
	{
		return "voiceip_dest";
	}
	
	@Override
	
	public String toString()
	{
		return "Справочник направлений";
	}
}
