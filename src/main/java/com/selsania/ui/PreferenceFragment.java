/*
 * Settings screen built from the settings XML resource. The bitrate, audio bitrate and sample-rate
 * entries get readable summaries through Utility formatters. The resolution and frame-rate choices
 * are rebuilt from camera capability sets stored in a separate private preferences file. Each of
 * those two choices is disabled when its set was never stored. Two entries open TosActivity and
 * PpActivity, and a version entry shows the app version and a short build number. The fragment
 * registers for preference changes at the end of onCreate and unregisters in onDestroy, and in
 * between it updates each changed entry's summary.
 */
package com.selsania.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.selsania.R;
import com.selsania.activities.PpActivity;
import com.selsania.activities.TosActivity;
import com.selsania.util.PreferenceEnum;
import com.selsania.util.Utility;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.lanvarel.nanoStream.streamer.nanoStream;

public class PreferenceFragment extends android.preference.PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference resolutions, bitrates, framerates, audioBitrate, audioSamplerate;
    private EditTextPreference gps_destination_url;
    private Preference tos;
    private Preference pp;
    private Preference version;
    private Activity mActivity;
    /**
     * Key prefixes in the capability file. Only the key with suffix "0" is read.
     */
    private final static String RESOLUTIONS_CAM = "resolutionsCam";
    private final static String FRAMERATES_CAM = "frameratesCam";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        bitrates = (ListPreference) findPreference(PreferenceEnum.PREF_BITRATE_KEY.getValue());
        bitrates.setSummary(Utility.getBitString(bitrates.getValue()) + "bit/s");

        resolutions = (ListPreference) findPreference(PreferenceEnum.PREF_RESOLUTION_KEY.getValue());
        framerates = (ListPreference) findPreference(PreferenceEnum.PREF_FPS_KEY.getValue());

        audioBitrate = (ListPreference) findPreference(PreferenceEnum.PREF_AUDIO_BITRATE_KEY.getValue());
        audioBitrate.setSummary(Utility.getAudioBitString(audioBitrate.getValue()) + " Kbit/s");

        audioSamplerate = (ListPreference) findPreference(PreferenceEnum.PREF_AUDIO_SAMPLERATE_KEY.getValue());
        audioSamplerate.setSummary(Utility.toKilo(audioSamplerate.getValue()) + "kHz");

        String app_ver = "";
        try {
            // mActivity comes from onAttach, which the framework runs before onCreate. If the
            // package lookup fails, the version name stays an empty string.
            app_ver = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            int buildNumber = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
            // Only the last three digits of versionCode are shown. For example, code 2045 gives
            // 45, which is appended as " (45)".
            buildNumber = buildNumber % 1000;
            app_ver += " (" + Integer.toString(buildNumber) + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        version = findPreference(PreferenceEnum.PREF_VERSION.getValue());
        version.setTitle("Selsania Version " + app_ver);

        tos = findPreference(PreferenceEnum.PREF_TOS.getValue());
        pp = findPreference(PreferenceEnum.PREF_PP.getValue());

        tos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            Intent tosIntent = new Intent(mActivity, TosActivity.class);
            startActivity(tosIntent);
            return true;
          }
        });

        pp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
          @Override
          public boolean onPreferenceClick(Preference preference)
          {
            Intent tosIntent = new Intent(mActivity, PpActivity.class);
            startActivity(tosIntent);
            return true;
          }
        });

        SharedPreferences prefs = mActivity.getApplicationContext().getSharedPreferences("nanoStream.hardware.capabilities", Context.MODE_PRIVATE);

        if (prefs.contains(RESOLUTIONS_CAM + "0")) {

            Set<String> resolutionSet = prefs.getStringSet(RESOLUTIONS_CAM+"0",new HashSet<String>());
            String[] resolutionArray = resolutionSet.toArray(new String[resolutionSet.size()]);

            HashMap<String,String> entries = new HashMap<String,String>();

            // Map each cropped resolution label to the camera's original resolution
            for(int i = 0; i < resolutionArray.length; i++) {

                String res = resolutionArray[i];
                // An entry such as "1280x720" becomes a label made of the width, "x", and the
                // height returned by getCroppedHeight. The original string is kept as the stored
                // value. Two originals that produce the same label leave only the one put last,
                // and the set's iteration order decides which.
                String croppedRes = res.substring(0, res.indexOf("x"));
                int height = nanoStream.getCroppedHeight(Integer.parseInt(croppedRes),Integer.parseInt(res.substring(res.indexOf("x") + 1)));
                entries.put(croppedRes + "x" + height, resolutionArray[i]);
            }

            // Sort resolutions in ascending order
            TreeMap<String,String> sortedMap = new TreeMap<String,String>(new Comparator<String>(){

                @Override
                public int compare(String lhs, String rhs) {

                    String[] lhsVal = lhs.split("x");
                    String[] rhsVal = rhs.split("x");
                    int lhsValInt[] = new int[2];
                    int rhsValInt[] = new int[2];
                    lhsValInt[0] = Integer.valueOf(lhsVal[0]);
                    lhsValInt[1] = Integer.valueOf(lhsVal[1]);
                    rhsValInt[0] = Integer.valueOf(rhsVal[0]);
                    rhsValInt[1] = Integer.valueOf(rhsVal[1]);
                    int returnValue = -1;
                    if (lhsValInt[0] == rhsValInt[0]){

                        if(lhsValInt[1] < rhsValInt[1]) returnValue = -1;
                        if(lhsValInt[1] > rhsValInt[1]) returnValue = 1;
                        if(lhsValInt[1] == rhsValInt[1]) returnValue = 0;
                    }
                    else {

                        if(lhsValInt[0] < rhsValInt[0]) returnValue = -1;
                        if(lhsValInt[0] > rhsValInt[0]) returnValue = 1;
                    }

                    return returnValue;
                }
            });
            sortedMap.putAll(entries);

            // keySet and values follow the same sorted order, so croppedEntries[i] is the label
            // for croppedValues[i].
            String croppedEntries[] = sortedMap.keySet().toArray(new String[sortedMap.size()]);
            String croppedValues[] = sortedMap.values().toArray(new String[sortedMap.size()]);

            resolutions.setEntries(croppedEntries);
            resolutions.setEntryValues(croppedValues);
            // getEntry returns the label for the stored value, or null if that value is not among
            // the new entry values.
            resolutions.setSummary(resolutions.getEntry());
            resolutions.setEnabled(true);
        } else {

            resolutions.setEnabled(false);
        }

        if (prefs.contains(FRAMERATES_CAM + "0")) {

            Set<String> framerateSet = prefs.getStringSet(FRAMERATES_CAM+"0",new HashSet<String>());

            TreeSet<String> sortedFramerates = new TreeSet<String>(new Comparator<String>() {

                @Override
                public int compare(String lhs, String rhs) {

                    // Numeric order keeps {"30","15","5"} as 5, 15, 30, where string order would
                    // give 15, 30, 5. Any non-numeric entry throws NumberFormatException.
                    int lhsInt = Integer.valueOf(lhs);
                    int rhsInt = Integer.valueOf(rhs);

                    return (lhsInt < rhsInt ? -1 : (lhsInt == rhsInt ? 0 : 1));
                }
            });
            sortedFramerates.addAll(framerateSet);

            String framerateArray[] = sortedFramerates.toArray(new String[sortedFramerates.size()]);
            String framerateTextArray[] = new String[sortedFramerates.size()];

            for(int i = 0; i < framerateArray.length; i++) {
                framerateTextArray[i] = framerateArray[i] + " fps";
            }

            framerates.setEntries(framerateTextArray);
            framerates.setEntryValues(framerateArray);
            framerates.setSummary(framerates.getValue() + " fps");
            framerates.setEnabled(true);
        }
        else {

            framerates.setEnabled(false);
        }

        // Registered on the screen's own SharedPreferences, not on the capability file, so changes
        // to the capability file do not reach this listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Called after a value is saved. Each branch rebuilds one summary the same way onCreate did,
     * and the string defaults apply only when the key no longer exists.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (PreferenceEnum.PREF_RESOLUTION_KEY.equalsValue(key)) {
            // The resolution summary shows the label, such as "1280x720", not the original value
            // stored under the key.
            resolutions.setSummary(resolutions.getEntry());
        }

        if (PreferenceEnum.PREF_FPS_KEY.equalsValue(key)) {
            framerates.setSummary(framerates.getValue() + " fps");
        }

        if (PreferenceEnum.PREF_BITRATE_KEY.equalsValue(key)) {

            String value = sharedPreferences.getString(key, "300000");
            value = Utility.getBitString(value);
            bitrates.setSummary(value + "bit/s");

        }

        if (PreferenceEnum.PREF_AUDIO_BITRATE_KEY.equalsValue(key)) {

            String value = sharedPreferences.getString(key, "65536");
            value = Utility.getAudioBitString(value);
            audioBitrate.setSummary(value + " Kbit/s");
        }

        if (PreferenceEnum.PREF_AUDIO_SAMPLERATE_KEY.equalsValue(key)) {

            String value = sharedPreferences.getString(key, "44100");
            value = Utility.toKilo(value);
            audioSamplerate.setSummary(value + " kHz");
        }

    }
}
