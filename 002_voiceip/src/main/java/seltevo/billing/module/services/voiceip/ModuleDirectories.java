/*
 * Fills the directory chooser with the tariff zone directory and then the destinations directory,
 * each bound to this module's id.
 */
package seltevo.billing.module.services.voiceip;

import seltevo.billing.module.services.ServiceModuleDirectories;
import seltevo.billing.module.tariff.directory.Directory;

import javax.swing.JComboBox;

public class ModuleDirectories extends ServiceModuleDirectories 
{
	protected void addDirs(JComboBox<Directory> combo)
	{
        // Clearing first keeps repeated calls from duplicating the entries.
        combo.removeAllItems();
        
    	Directory dir = new TariffZoneDirectory();
    	dir.init(getModuleId());
        combo.addItem(dir);
        
    	dir = new DestinationsDirectory();
    	dir.init(getModuleId());
        combo.addItem(dir);
	}
}
