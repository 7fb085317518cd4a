/*
 * Drives MainActivity under Robolectric to check that tapping a command row sends an SMS made of
 * the command prefix, a space and the saved code to the saved number. Each test first stores the
 * number, code and two switches in default shared preferences through start, then builds the
 * activity. It then taps rows by their label and inspects the latest dialog, toast, sent SMS,
 * permission request and started activity through shadows. grantSms runs before every test, so
 * permission starts granted and no earlier SMS is recorded. Every helper idles the main looper
 * after acting, so posted work finishes before assertions.
 */
package in.nyaa.autolissms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every start call, so the helpers always act on the most recently built activity.
     */
    private MainActivity activity;

    @Before
    public void grantSms() {
        // Tests that need a denied permission override this grant after it runs.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Clearing the record makes assertNull(sent()) mean that nothing was sent during the
        // current test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * commit writes synchronously, so the activity built next already sees these values; passing
     * null for number leaves it unset.
     */
    private void start(String number, String code, boolean withoutConfirmation, boolean vibrate) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("autolisPhoneNumber", number).putString("autolisCode", code)
                .putBoolean("sendWithoutConfirmation", withoutConfirmation)
                .putBoolean("vibrateOnSmsSend", vibrate).commit();
        // setup runs the full launch lifecycle, so the list is filled and the options menu exists
        // before any tap.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks every row whose item equals the label text; if no row matches, nothing is clicked and
     * the failure shows up only in later assertions.
     */
    private void tap(int label) {
        ListView list = activity.findViewById(R.id.listView);
        String text = activity.getString(label);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getItemAtPosition(i))) {
                // A fresh row view is built with a null convertView, and the position doubles as
                // the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with a cast or null error if no dialog has been shown.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no SMS was sent since grantSms cleared the record.
     */
    private ShadowSmsManager.TextSmsParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void assertSent(String number, String text) {
        assertEquals(number, sent().getDestinationAddress());
        assertEquals(text, sent().getText());
        assertToast(R.string.message_sended);
    }

    @Test
    public void launchListsAllCommandsInStringOrder() {
        start("+100", "1234", false, false);
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        assertEquals(26, rows.size());
        // TreeSet both sorts and drops duplicates, so equality holds only if the 26 labels are
        // unique and already in ascending String order.
        assertEquals(new ArrayList<>(new TreeSet<>(rows)), rows);
        assertTrue(rows.contains(activity.getString(R.string.security_wo_moving)));
    }

    @Test
    public void confirmationOkSendsCommandAndCode() {
        start("+100", "1234", false, false);
        tap(R.string.status);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.status),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The confirmation text is the command prefix in brackets, then the question.
        assertEquals("[02#] " + activity.getString(R.string.are_you_sure),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertSent("+100", "02# 1234");

        tap(R.string.low_energy_on);
        click(AlertDialog.BUTTON_POSITIVE);
        // low_energy_on carries an argument: prefix "19# 1" plus a space plus code "1234" gives
        // "19# 1 1234".
        assertSent("+100", "19# 1 1234");
    }

    @Test
    public void confirmationCancelSendsNothing() {
        start("+100", "1234", false, false);
        tap(R.string.balance);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(sent());
        assertToast(R.string.sms_cancelled);
    }

    @Test
    public void withoutConfirmationSendsAtOnceAndVibratesOnlyWhenSet() {
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        start("+100", "1234", true, false);
        tap(R.string.run_engine);
        // No confirmation dialog appears when sendWithoutConfirmation is true.
        assertNull(ShadowDialog.getLatestDialog());
        assertSent("+100", "60# 1234");
        assertFalse(vibrator.isVibrating());

        // Rebuilding the activity with vibrate on expects one 250 ms vibration per send.
        start("+100", "1234", true, true);
        tap(R.string.stop_engine);
        assertSent("+100", "61# 1234");
        assertEquals(250, vibrator.getMilliseconds());
    }

    @Test
    public void missingPermissionIsRequestedThenGrantedOrDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        start("+100", "1234", true, false);
        tap(R.string.block_engine);
        // The activity asks for SEND_SMS with request code 22 instead of sending.
        assertEquals(22, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(sent());

        activity.onRequestPermissionsResult(22, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(sent());
        assertToast(R.string.sms_denied);
        // Resetting proves the next toast comes from the empty-result call, which is treated as a
        // denial.
        ShadowToast.reset();
        activity.onRequestPermissionsResult(22, new String[0], new int[0]);
        assertNull(sent());
        assertToast(R.string.sms_denied);

        // A grant delivers the pending block_engine command without a second tap.
        activity.onRequestPermissionsResult(22, new String[]{Manifest.permission.SEND_SMS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertSent("+100", "08# 1234");
    }

    @Test
    public void unsetNumberOrCodeOpensPreferences() {
        start(null, "1234", false, false);
        tap(R.string.status);
        assertNull(sent());
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertToast(R.string.set_up_preferences);

        // An empty number counts as unset too, even when sending without confirmation.
        start("", "1234", true, false);
        tap(R.string.status);
        assertNull(sent());
        assertEquals(MyPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preferencesMenuOpensSettingsThatTheNextTapUses() {
        start("+100", "1234", true, false);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.preferences).isVisible());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferenceActivity.class.getName(), intent.getComponent().getClassName());

        MyPreferenceActivity prefs = Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
        // Four entries match the four keys written by start.
        assertEquals(4, prefs.getPreferenceScreen().getPreferenceCount());
        ((EditTextPreference) prefs.findPreference("autolisPhoneNumber")).setText("+200");
        ((EditTextPreference) prefs.findPreference("autolisCode")).setText("9999");
        // The new values are used on this tap without rebuilding the activity, so they are read at
        // send time.
        tap(R.string.gps_location);
        assertSent("+200", "03# 9999");
    }
}
