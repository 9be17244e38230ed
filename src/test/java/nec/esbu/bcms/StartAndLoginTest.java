/*
 * Drives the app's start and sign-in screens under Robolectric against the server object inherited
 * from AppTest. Each test builds an activity, fills its views or calls its click handlers
 * directly, then checks the next started intent, the latest dialog text or the server's store.
 * Replies that arrive later are awaited by polling a condition with waitFor rather than by fixed
 * sleeps. loginScreen and typeLogin are the shared way into ActivityLogin. Some tests reset static
 * fields themselves (ActivityLogin.isLoggedin, RefreshTokenAsynTask.RefreshToken), because statics
 * outlive any one activity instance.
 */
package nec.esbu.bcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: splash, disclaimer, login, language, UAT switch, change password, token renewal. */
public class StartAndLoginTest extends AppTest {

    private ActivityLogin loginScreen() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and listeners are live before a test types into them.
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /**
     * Both fields are set before submitting because dologin reads them when it is called. setText
     * replaces any earlier text, so one screen can be reused for several attempts in a row.
     */
    private void typeLogin(Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(id);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        ((ActivityLogin) login).dologin(null);
    }

    @Test
    public void firstStartShowsDisclaimerThenLoginAndNextStartGoesStraightToLogin() {
        // On a first start the splash must hand over to the disclaimer, not to login.
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(ActivityInfoDisclaimer.class.getName(), next.getComponent().getClassName());

        ActivityInfoDisclaimer disclaimer = Robolectric.buildActivity(ActivityInfoDisclaimer.class, next).setup().get();
        // Proceeding before the box is ticked must only show the agreetoproceed message; the
        // second call, after ticking, goes on to login.
        disclaimer.proceedtologin(null);
        assertEquals(disclaimer.getString(R.string.agreetoproceed), dialogMessage());
        ((CheckBox) disclaimer.findViewById(R.id.cb_iagree)).setChecked(true);
        disclaimer.proceedtologin(null);
        assertEquals(ActivityLogin.class.getName(), nextStarted(disclaimer).getComponent().getClassName());

        // A new splash instance going straight to login shows that the agreement is remembered
        // beyond the activity that took it.
        ActivitySplash again = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(ActivityLogin.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void leavingTheDisclaimerClosesTheAppAndAsksAgainNextTime() {
        ActivityInfoDisclaimer disclaimer = Robolectric.buildActivity(ActivityInfoDisclaimer.class).setup().get();
        disclaimer.leaveapp(null);
        assertTrue(disclaimer.isFinishing());
        // getBoolean defaults to true, so this passes whether the key is missing or still true; it
        // fails only if leaving wrote false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(disclaimer).getBoolean("PREF_PARAM_FIRSTUSE", true));
    }

    @Test
    public void splashShowsTheReasonWhenTheServerIsDown() {
        // The server is stopped before the splash is built, so the version request fails. The
        // dialog must begin with err_gettingversion followed by ":" and the cause, and no next
        // activity may be started.
        server.stop();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(dialogMessage().startsWith(splash.getString(R.string.err_gettingversion) + ":"));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void loginRefusesBlankFieldsAndAWrongPassword() {
        ActivityLogin login = loginScreen();
        // Checks run in a fixed order: a blank id is caught first even with a password present,
        // then a blank password. Neither reaches the server, so no wait is needed.
        typeLogin(login, "", "x");
        assertEquals(login.getString(R.string.useridcannotbeblank), dialogMessage());
        typeLogin(login, "captain1", "");
        assertEquals(login.getString(R.string.pwdcannotbeblank), dialogMessage());
        typeLogin(login, "captain1", "wrong");
        // Only the wrong password goes to the server, so its reply is awaited. The message is
        // err_gettingtoken_failed, then " - ", then the server's own text.
        waitFor(() -> dialogMessage().contains("incorrect"));
        assertEquals(login.getString(R.string.err_gettingtoken_failed) + " - The user name or password is incorrect.", dialogMessage());
    }

    @Test
    public void loginOpensHomeWithTheSessionAndSendsThePushToken() {
        ActivityLogin login = loginScreen();
        typeLogin(login, "captain1", "Passw0rd1");
        Intent home = nextStarted(login);
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        // USERID carries the numeric id "10001", not the login name typed; the push registration
        // is checked on the server's copy of that user.
        assertEquals(login.getString(R.string.passalong), home.getStringExtra("PASSALONG"));
        assertEquals("10001", home.getStringExtra("USERID"));
        assertEquals("Tan Ah Kow", home.getStringExtra("USERNAME"));
        assertFalse(home.getStringExtra("TOKEN").isEmpty());
        assertTrue(server.store.userById("10001").gcmid.startsWith("device-"));
    }

    @Test
    public void firstLoginGoesToChangePasswordWhichChangesItOnTheServer() throws Exception {
        ActivityLogin login = loginScreen();
        // captain2 is flagged for a first login, so a correct password leads to the
        // change-password screen with FLAG true instead of home.
        typeLogin(login, "captain2", "Welcome2");
        Intent chg = nextStarted(login);
        assertEquals(ActivityChgPassword.class.getName(), chg.getComponent().getClassName());
        assertTrue(chg.getBooleanExtra("FLAG", false));

        ActivityChgPassword screen = Robolectric.buildActivity(ActivityChgPassword.class, chg).setup().get();
        // With FLAG set, the tv_info notice is visible.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.tv_info).getVisibility());
        ((EditText) screen.findViewById(R.id.et_pwd_current)).setText("Welcome2");
        ((EditText) screen.findViewById(R.id.et_pwd_new)).setText("NewPass22");
        ((EditText) screen.findViewById(R.id.et_pwd_new_confirm)).setText("NewPass22");
        screen.findViewById(R.id.tv_submit).performClick();
        assertEquals(screen.getString(R.string.pwdchged), dialogMessage());
        // The result code is set only after the success dialog's positive button is pressed, hence
        // the wait on RESULT_OK.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(screen).getResultCode() == Activity.RESULT_OK);
        assertFalse(server.store.userById("10002").firstLogin);

        // Handing the result back to the login screen must clear its password field.
        shadowOf(login).receiveResult(chg, Activity.RESULT_OK, null);
        assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        // session is given the new credentials; the static isLoggedin flag is then cleared so a
        // fresh login screen starts as if signed out, and the old password must now be refused by
        // the server.
        session("captain2", "NewPass22");
        ActivityLogin.isLoggedin = false;
        ActivityLogin again = loginScreen();
        typeLogin(again, "captain2", "Welcome2");
        waitFor(() -> dialogMessage().contains("incorrect"));
    }

    @Test
    public void changePasswordRefusesBlanksMismatchAndAWrongCurrentPassword() throws Exception {
        Intent extras = session();
        ActivityChgPassword screen = open(ActivityChgPassword.class, extras);
        // Each submit fills one more field, walking the local checks in order: current, new,
        // confirmation, then a mismatch of "Another1" against "Another2".
        screen.findViewById(R.id.tv_submit).performClick();
        assertEquals(screen.getString(R.string.pwdcurrcannotbeblank), dialogMessage());
        ((EditText) screen.findViewById(R.id.et_pwd_current)).setText("nope");
        screen.findViewById(R.id.tv_submit).performClick();
        assertEquals(screen.getString(R.string.pwdnewcannotbeblank), dialogMessage());
        ((EditText) screen.findViewById(R.id.et_pwd_new)).setText("Another1");
        screen.findViewById(R.id.tv_submit).performClick();
        assertEquals(screen.getString(R.string.pwdnewconfcannotbeblank), dialogMessage());
        ((EditText) screen.findViewById(R.id.et_pwd_new_confirm)).setText("Another2");
        screen.findViewById(R.id.tv_submit).performClick();
        assertEquals(screen.getString(R.string.newpwdnconfdoesnotmatch), dialogMessage());
        ((EditText) screen.findViewById(R.id.et_pwd_new_confirm)).setText("Another1");
        // With all local checks passed the request reaches the server; "nope" is the wrong current
        // password, so the server refuses and the stored password stays "Passw0rd1".
        screen.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> dialogMessage().startsWith(screen.getString(R.string.err_chgpwd)));
        assertTrue(dialogMessage().contains("Incorrect password."));
        assertEquals("Passw0rd1", server.store.userById("10001").password);
    }

    @Test
    public void choosingChineseRelabelsLoginAndIsKeptAfterARestart() {
        ActivityLogin login = loginScreen();
        Spinner spinner = login.findViewById(R.id.language_spinner);
        // Position 1 of the language spinner is Chinese; the labels change after the selection is
        // handled, so the new text is awaited.
        spinner.setSelection(1);
        waitFor(() -> "登录".contentEquals(((TextView) login.findViewById(R.id.tv_login)).getText()));
        // A second login screen opening with position 1 selected shows the choice outlives the
        // activity.
        ActivityLogin restarted = loginScreen();
        assertEquals(1, ((Spinner) restarted.findViewById(R.id.language_spinner)).getSelectedItemPosition());
        waitFor(() -> "用户名".contentEquals(((TextView) restarted.findViewById(R.id.tv_userid)).getText()));
        ((Spinner) restarted.findViewById(R.id.language_spinner)).setSelection(0);
        waitFor(() -> "LOGIN".contentEquals(((TextView) restarted.findViewById(R.id.tv_login)).getText()));
    }

    @Test
    public void fiveTapsOnTheTitleSwitchToUatAndTheChoiceIsKept() {
        ActivityLogin login = loginScreen();
        TextView title = login.findViewById(R.id.tv_bcmsLabel);
        // Five taps on the title open a list dialog; item 0 is UAT.
        for (int i = 0; i < 5; i++) {
            title.performClick();
        }
        android.widget.ListView items = dialog().getListView();
        shadowOf(items).performItemClick(0);
        // Choosing UAT adds " UAT" to the title, clears UtilApp.isProduction and writes "UAT" into
        // the first system-setting row, which a new login screen keeps.
        assertEquals(login.getString(R.string.bcmsMobileApp) + " UAT", title.getText().toString());
        assertFalse(UtilApp.isProduction);
        loginScreen();
        assertFalse(UtilApp.isProduction);
        assertEquals("UAT", UtilDb.GetSystemSetting().get(0).Setting1);
    }

    @Test
    public void anExpiredAccessTokenIsRenewedAndTheCallGoesThrough() throws Exception {
        Intent extras = session();
        // Every access token is expired after sign-in, so the token in the session intent is stale
        // for the call below.
        server.store.expireAccessTokens();
        ArrayList<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("username", "captain1"));
        form.add(new BasicNameValuePair("gcmid", "x"));
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The stale token is passed, so a 200 with success true can only mean the call renewed the
        // token and got through.
        String reply = UtilApp.doHttpPost(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_login), form, extras.getStringExtra("TOKEN"));
        assertEquals(200, UtilApp.retcode);
        assertTrue(reply.contains("\"success\":true"));
        // A later call with the old token uses the renewed one without another refresh.
        String refresh = RefreshTokenAsynTask.RefreshToken;
        UtilApp.doHttpPost(ctx.getString(R.string.url_base) + ctx.getString(R.string.url_login), form, extras.getStringExtra("TOKEN"));
        assertEquals(200, UtilApp.retcode);
        assertEquals(refresh, RefreshTokenAsynTask.RefreshToken);
    }

    @Test
    public void aRefusedRenewalLeavesTheCallsOwnRefusalForPostAndGet() throws Exception {
        Intent extras = session();
        // A refresh is run now so the server spends the current refresh token; putting the spent
        // value back in the static makes the next renewal attempt fail.
        String spent = RefreshTokenAsynTask.RefreshToken;
        new RefreshTokenAsynTask().doInBackground(new Object[0]);
        RefreshTokenAsynTask.RefreshToken = spent;
        server.store.expireAccessTokens();
        ActivityChgPassword screen = open(ActivityChgPassword.class, extras);
        ((EditText) screen.findViewById(R.id.et_pwd_current)).setText("Passw0rd1");
        ((EditText) screen.findViewById(R.id.et_pwd_new)).setText("Another1");
        ((EditText) screen.findViewById(R.id.et_pwd_new_confirm)).setText("Another1");
        screen.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> dialogMessage().startsWith(screen.getString(R.string.err_chgpwd)));
        // retcode 401 is the refusal of the original call. The dialog must carry that refusal
        // rather than a JSON parse error from an empty body, which is what "End of input" would
        // signal.
        assertEquals(401, UtilApp.retcode);
        assertFalse(dialogMessage().contains("End of input"));
        assertEquals("Passw0rd1", server.store.userById("10001").password);
        // The GET path must behave the same: 401 and the server's "Authorization has been denied"
        // text returned to the caller.
        String reply = UtilApp.doHttpGet(screen.getString(R.string.url_base) + screen.getString(R.string.url_get_location), extras.getStringExtra("TOKEN"));
        assertEquals(401, UtilApp.retcode);
        assertTrue(reply.contains("Authorization has been denied"));
    }
}
