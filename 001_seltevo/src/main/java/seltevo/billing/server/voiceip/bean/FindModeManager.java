/*
 * Builds the set of find modes from settings keys of the form findmode.<id>.title and
 * findmode.<id>.value. The constructor groups the keys by their id text and fills title and value.
 * It then keeps only complete modes with a numeric, non-negative id in a map ordered by id, which
 * both getters expose.
 */
package seltevo.billing.server.voiceip.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class FindModeManager
{
    /**
     * A TreeMap, so getModeList returns the modes in ascending id order.
     */
    private Map<Integer, FindMode> modeMap = new TreeMap<Integer, FindMode>();

    public FindModeManager(Preferences setup)
    {
        // Holds modes still being filled, grouped by the id text as written in the key, before
        // they are checked.
        Map<String, FindMode> tmpModeMap = new TreeMap<String, FindMode>();
        for(Map.Entry<String, String> me : setup.sub("findmode.").entrySet())
        {
            // A key without a dot after the prefix gives a one-element array and is skipped.
            String code_param[] = me.getKey().split("\\.");
            if(code_param.length < 2)
            {
                continue;
            }
            String id = code_param[0];
            String param = code_param[1];

            FindMode fm = tmpModeMap.get(id);
            if(fm == null)
            {
                fm = new FindMode();
                // -1 is the default for id text that is not a number, and the filter below drops
                // such modes.
                fm.setId(Utils.parseInt(id, -1));
                tmpModeMap.put(id, fm);
            }
            // Any parameter other than title or value is ignored; with a key such as 3.title.extra
            // only the first two parts count.
            if(param.equals("title"))
            {
                fm.setTitle(me.getValue());
            }
            else if(param.equals("value"))
            {
                fm.setValue(me.getValue());
            }
        }

        for(Map.Entry<String, FindMode> me : tmpModeMap.entrySet())
        {
            FindMode mode = me.getValue();
            // A mode survives only with a non-blank title, a non-blank value and id >= 0;
            // findmode.3.title set without findmode.3.value drops mode 3.
            if(Utils.notBlankString(mode.getTitle()) && Utils.notBlankString(mode.getValue()) && mode.getId() >= 0)
            {
                modeMap.put(mode.getId(), mode);
            }
        }
    }

    public Map<Integer, FindMode> getModeMap()
    {
        // Returns the manager's own map, so changes made by a caller are seen by later calls.
        return modeMap;
    }

    public List<FindMode> getModeList()
    {
        // A new list on each call; changing it leaves the map untouched.
        List<FindMode> result = new ArrayList<FindMode>(modeMap.size());
        result.addAll(modeMap.values());
        return result;
    }
}
