/*
 * Maps each localized command label from the string resources to the SMS command text it stands
 * for, so the list screen can show the labels and look up the command for the one tapped. Every
 * call to data() builds the map anew from the current Resources and returns a read-only view of
 * it.
 */
package in.nyaa.autolissms;

import android.content.Context;
import android.content.res.Resources;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ListDataAdapter {

    private Context context;
    /**
     * Taken from the constructor's Context, so the labels resolve under that Context's resource
     * configuration.
     */
    private Resources resources;

    public ListDataAdapter(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    // Usage of HashMap is for convenient searching by key for sms commands
    public Map<String, String> data() {
        // Keys are the display labels, so two resources with identical text would collide and the
        // later put would silently replace the earlier command.
        Map<String, String> result = new HashMap<String, String>();

        result.put(resources.getString(R.string.balance), "01#");
        result.put(resources.getString(R.string.status), "02#");
        result.put(resources.getString(R.string.gps_location), "03#");
        result.put(resources.getString(R.string.panic_mode), "04#");
        result.put(resources.getString(R.string.security_on), "06#");
        result.put(resources.getString(R.string.security_off), "07#");
        result.put(resources.getString(R.string.block_engine), "08#");
        result.put(resources.getString(R.string.service_on), "09#");
        result.put(resources.getString(R.string.service_off), "10#");
        // Some commands take an argument after the hash, separated by a space, so a pair of labels
        // can share one command and differ only in that argument, as with the two 19# entries
        // here.
        result.put(resources.getString(R.string.low_energy_off), "19# 0");
        result.put(resources.getString(R.string.low_energy_on), "19# 1");
        result.put(resources.getString(R.string.run_engine), "60#");
        result.put(resources.getString(R.string.stop_engine), "61#");
        result.put(resources.getString(R.string.gprs_off), "82# 0");
        result.put(resources.getString(R.string.gprs_on), "82# 1");
        // security modes with single sensors excluded
        result.put(resources.getString(R.string.security_wo_doors), "20# 1*1");
        result.put(resources.getString(R.string.security_wo_hood), "20# 1*2");
        result.put(resources.getString(R.string.security_wo_trunk), "20# 1*3");
        result.put(resources.getString(R.string.security_wo_brakepad), "20# 1*4");
        result.put(resources.getString(R.string.security_wo_warning_zone), "20# 1*5");
        result.put(resources.getString(R.string.security_wo_warning_danger_zone), "20# 1*6");

        result.put(resources.getString(R.string.security_wo_doors_trunk_brakepedal), "20# 1*7");
        result.put(resources.getString(R.string.security_wo_light_hit), "20# 1*8");
        result.put(resources.getString(R.string.security_wo_light_medium_hit), "20# 1*9");
        result.put(resources.getString(R.string.security_wo_tilt), "20# 1*10");
        result.put(resources.getString(R.string.security_wo_moving), "20# 1*11");

        // The wrapper rejects put and remove by callers, and since the map is rebuilt on every
        // call, each lookup through data() pays for a full rebuild.
        return Collections.unmodifiableMap(result);
    }
}
