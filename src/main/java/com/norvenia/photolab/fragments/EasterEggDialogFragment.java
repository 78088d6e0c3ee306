/*
 * Implements a full-screen debug settings dialog whose values live in a SharedPreferences file
 * named by TAG. onCreate snapshots the current values into fields, onCreateView builds one
 * checkbox per registered CheckBoxController, and onViewCreated fills every widget before
 * attaching listeners so that filling never writes anything back. Radio groups and checkboxes save
 * their changes at once, while the text fields are compared with the snapshot only in onDestroy.
 * Any change that needs a fresh process sets configChanged, and onDestroy then ends the process
 * shortly after the dialog closes. Two AsyncTask helpers clear cached image files or rewrite
 * stored image URIs off the main thread.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.ads.consent.ConsentStatus;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class EasterEggDialogFragment extends BaseDialogFragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener,
        View.OnFocusChangeListener {
    /**
     * Also used as the name of the SharedPreferences file read and written by every wrapper and
     * controller below, and by the inline subscription-mode reads and writes.
     */
    public static final String TAG = UtilsCommon.getTag(EasterEggDialogFragment.class);

    public static final StringPrefsWrapper customAndroidIdPref = new StringPrefsWrapper("custom_android_id", null);
    public static final StringPrefsWrapper customAidPref = new StringPrefsWrapper("custom_aid", null);
    /**
     * Upper-cases any non-null country before storing it, so "de" typed in the field is saved as
     * "DE"; null passes through unchanged.
     */
    public static final StringPrefsWrapper geoIpCountryPref = new StringPrefsWrapper("geoip_country", null) {
        @Override
        public void setValue(@NonNull Context context, @Nullable String value) {
            super.setValue(context, value == null ? null : value.toUpperCase());
        }
    };

    /**
     * Must be declared above the first CheckBoxController, because static initializers run in
     * textual order and every controller constructor adds itself to this list; declared later, the
     * list would still be null when the first controller registers.
     */
    public static final ArrayList<CheckBoxController> checkBoxControllers = new ArrayList<>();
    /**
     * First controller registered, so its checkbox is the top child of the container.
     */
    public static final CheckBoxController useHttpsController = new CheckBoxController("Use HTTPS", "use_https", true, false);

    // Each controller registers itself in checkBoxControllers
    static {
        // Besides storing the flag, resets AdHelper so the changed ad setting is picked up.
        new CheckBoxController("Test advertisement", "test_ad", false, true) {
            @Override
            public void setChecked(@NonNull Context context, boolean checked) {
                super.setChecked(context, checked);
                AdHelper.reset();
            }
        };
        // Does not call super, so toggling only shows a toast and the stored flag keeps its value;
        // the box still differs from its snapshot, which onDestroy counts as a change because
        // requiresRestart is true.
        new CheckBoxController("Strict Mode", "strict_mode", false, true) {
            @Override
            public void setChecked(@NonNull Context context, boolean checked) {
                Utils.showToast(context, "Debug only", ToastType.TIP);
            }
        };
        // Stores the flag and then shows an error toast.
        new CheckBoxController("Leak Canary", "leak_canary", false, false) {
            @Override
            public void setChecked(@NonNull Context context, boolean checked) {
                super.setChecked(context, checked);
                Utils.showToast(context, "Can't activate Canary on Release", ToastType.ERROR);
            }
        };
        new CheckBoxController("Without camera", "without_hardware_camera", false, false);
    }

    /**
     * Registered after the static block above, so this box and the next follow "Without camera" in
     * the container.
     */
    public static final CheckBoxController testPlacementsController = new CheckBoxController("Test placement banners", "test_placements", false, false);

    public static final CheckBoxController onLaunchAlwaysController = new CheckBoxController("Always show on_launch banner", "on_launch_always", false, true);

    public static final StringPrefsWrapper webTabUrlPref = new StringPrefsWrapper("web_tab_url", null);
    /**
     * Holds only the key and the default; the value (0 actual, 1 forced on, 2 forced off) is read
     * and written inline with getInt and putInt on the TAG file.
     */
    public static final IntPrefsWrapper forceSubscriptionPref = new IntPrefsWrapper("force_sbscr", 0);
    public static final StringPrefsWrapper subsStatePref = new StringPrefsWrapper("subs_state", null);
    public static final StringPrefsWrapper subsSkuPref = new StringPrefsWrapper("subs_sku", null);

    static {
        // Runs after the fields above, so "Trial subs" is the last controller in the list and the
        // last checkbox on screen.
        new CheckBoxController("Trial subs", "subs_trial", false, true);
    }

    public EditText androidIdEditText;
    public EditText aidEditText;

    public TextView currentConfigTextView;
    public RadioGroup configRadioGroup;
    public RadioButton testConfigButton;
    public RadioButton devConfigButton;
    public RadioButton prodConfigButton;

    public RadioGroup compositionRadioGroup;
    public RadioButton compositionTestButton;
    public RadioButton compositionProdButton;

    public RadioGroup subscriptionRadioGroup;
    public RadioGroup subsStateRadioGroup;
    public RadioButton subsActiveButton;
    public RadioButton subsCancelledButton;
    public RadioButton subsInGraceButton;
    public RadioButton subsOnHoldButton;
    public RadioButton subsPausedButton;
    public RadioButton subsExpiredButton;
    public TextView subsStateTextView;
    public TextView subsSkuTextView;
    public EditText subsSkuEditText;

    public EditText geoIpCountryEditText;
    public Button geoIpCountryCleanButton;

    public LinearLayout checkBoxContainer;
    /**
     * Checked state of each controller at the time the view was filled, indexed like
     * checkBoxControllers; onDestroy compares the boxes against it to decide whether a
     * restart-only flag changed.
     */
    public boolean[] checkBoxStates;

    public RadioGroup gdprRadioGroup;
    public RadioButton gdprUnknownButton;
    public RadioButton gdprNonPersonButton;
    public RadioButton gdprPersonButton;

    public AppCompatButton deleteImagesButton;
    public AppCompatButton crashAppButton;
    public AppCompatButton expireImagesButton;
    public AppCompatButton copyTokenButton;
    public AppCompatButton copyStoredParamsButton;
    public AppCompatButton consumeInAppPurchaseButton;

    public EditText webTabUrlEditText;
    public Button webTabUrlTestButton;
    public Button webTabUrlCleanButton;

    public String androidId;
    public String aid;
    /**
     * Set by any change that needs a fresh process; onDestroy also sets it for edited ID or
     * web-tab fields or toggled restart-only boxes, and then ends the process.
     */
    public boolean configChanged;
    public SyncConfigService.ConfigType configType;
    public boolean useTestServer;
    public String geoIpCountry;
    public String subsSku;
    public String webTabUrl;
    public ConsentStatus consentStatus;
    /**
     * 0 keeps the actual subscription state, 1 forces it on, 2 forces it off, matching the mapping
     * in onCheckedChanged for the subscription group.
     */
    public int subscriptionMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied in onCreate so the full-screen style is in place before the dialog window is
        // created.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        Context context = requireContext();
        androidId = Utils.getAndroidId(context);
        aid = Utils.getAid(context);
        // Left null so the GDPR switch in onViewCreated is skipped and no GDPR button starts
        // selected.
        consentStatus = null;
        configType = SyncConfigService.getConfigType(context);
        useTestServer = RestClient.isUseTestServer(context);
        geoIpCountry = geoIpCountryPref.getValue(context);
        subsSku = subsSkuPref.getValue(context);
        webTabUrl = webTabUrlPref.getValue(context);
        // IntPrefsWrapper has no getter, so the forced subscription mode is read straight from the
        // TAG file with the wrapper's key and default of 0.
        subscriptionMode = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
                .getInt(forceSubscriptionPref.key, forceSubscriptionPref.defaultValue);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_easter_egg, container, false);
        androidIdEditText = view.findViewById(R.id.easter_egg_et_android_id);
        aidEditText = view.findViewById(R.id.easter_egg_et_aid);
        currentConfigTextView = view.findViewById(R.id.easter_egg_tv_current_config);
        configRadioGroup = view.findViewById(R.id.easter_egg_rg_choose_config);
        testConfigButton = view.findViewById(R.id.easter_egg_rb_config_test);
        devConfigButton = view.findViewById(R.id.easter_egg_rb_config_dev);
        prodConfigButton = view.findViewById(R.id.easter_egg_rb_config_prod);
        compositionRadioGroup = view.findViewById(R.id.easter_egg_rg_choose_composition);
        compositionTestButton = view.findViewById(R.id.easter_egg_rb_composition_test);
        compositionProdButton = view.findViewById(R.id.easter_egg_rb_composition_prod);
        subscriptionRadioGroup = view.findViewById(R.id.easter_egg_rg_subscription);
        // The subscription-mode label and group are hidden, but the group is still set up and
        // listened to in onViewCreated.
        view.findViewById(R.id.easter_egg_tv_subscription)
                .setVisibility(View.GONE);
        subscriptionRadioGroup.setVisibility(View.GONE);
        subsStateRadioGroup = view.findViewById(R.id.easter_egg_rg_subs_state);
        subsActiveButton = view.findViewById(R.id.easter_egg_rb_subs_state_active);
        subsCancelledButton = view.findViewById(R.id.easter_egg_rb_subs_state_cancelled);
        subsInGraceButton = view.findViewById(R.id.easter_egg_rb_subs_state_in_grace);
        subsOnHoldButton = view.findViewById(R.id.easter_egg_rb_subs_state_on_hold);
        subsPausedButton = view.findViewById(R.id.easter_egg_rb_subs_state_paused);
        subsExpiredButton = view.findViewById(R.id.easter_egg_rb_subs_state_expired);
        subsStateTextView = view.findViewById(R.id.easter_egg_tv_subs_state);
        subsSkuTextView = view.findViewById(R.id.easter_egg_tv_subs_sku);
        subsSkuEditText = view.findViewById(R.id.easter_egg_et_subs_sku);
        geoIpCountryEditText = view.findViewById(R.id.easter_egg_et_geoip_country);
        geoIpCountryCleanButton = view.findViewById(R.id.easter_egg_btn_geoip_country_clean);
        checkBoxContainer = view.findViewById(R.id.easter_egg_check_box_container);
        gdprRadioGroup = view.findViewById(R.id.easter_egg_rg_choose_gdpr);
        gdprUnknownButton = view.findViewById(R.id.easter_egg_rb_gdpr_unknown);
        gdprNonPersonButton = view.findViewById(R.id.easter_egg_rb_gdpr_non_person);
        gdprPersonButton = view.findViewById(R.id.easter_egg_rb_gdpr_person);
        deleteImagesButton = view.findViewById(R.id.easter_egg_btn_del_imgs);
        crashAppButton = view.findViewById(R.id.easter_egg_btn_crash_app);
        expireImagesButton = view.findViewById(R.id.easter_egg_btn_expire_imgs);
        copyTokenButton = view.findViewById(R.id.easter_egg_btn_copy_token);
        copyStoredParamsButton = view.findViewById(R.id.easter_egg_btn_copy_stored_params);
        consumeInAppPurchaseButton = view.findViewById(R.id.easter_egg_btn_consume_in_app_purchase);
        consumeInAppPurchaseButton.setVisibility(View.GONE);
        webTabUrlEditText = view.findViewById(R.id.easter_egg_et_web_tab_url);
        webTabUrlTestButton = view.findViewById(R.id.easter_egg_btn_web_tab_url_test);
        webTabUrlCleanButton = view.findViewById(R.id.easter_egg_btn_web_tab_url_clean);
        // For layouts that set this boolean, moves the GDPR group to the right of the checkbox
        // column, top-aligned with it, clearing the constraints that placed it below; the web-tab
        // clean button is then anchored under the checkbox column.
        if (getResources().getBoolean(R.bool.easter_egg_two_columns)) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) gdprRadioGroup.getLayoutParams();
            params.topToTop = checkBoxContainer.getId();
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            params = (ConstraintLayout.LayoutParams) webTabUrlCleanButton.getLayoutParams();
            params.topToBottom = checkBoxContainer.getId();
        }

        Context context2 = view.getContext();
        ViewGroup checkBoxContainer2 = checkBoxContainer;
        // Adds one checkbox per controller in list order, so child index i of the container always
        // matches checkBoxControllers.get(i); both onCheckedChanged and onDestroy depend on this
        // one-to-one order.
        for (CheckBoxController checkBoxController : checkBoxControllers) {
            Resources res = context2.getResources();
            ColorStateList checkboxTint = ColorStateList.valueOf(res.getColor(R.color.photo_chooser_camera_fab_bg));
            final int textColor = res.getColor(R.color.social_text_black);

            final AppCompatCheckBox checkBox = new AppCompatCheckBox(context2);
            checkBox.setText(checkBoxController.title);
            checkBox.setChecked(checkBoxController.isChecked(context2));
            // The padding is in raw pixels, not dp.
            checkBox.setPadding(0, 6, 0, 0);
            checkBox.setTextColor(textColor);
            checkBox.setButtonTintList(checkboxTint);

            checkBoxContainer2.addView(checkBox);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        androidIdEditText.setText(androidId);
        aidEditText.setText(aid);
        currentConfigTextView.setText(SyncConfigService.getConfigVersion(context));
        // Selects the saved config type before the group's listener is attached, so this does not
        // call SyncConfigService.setConfigType.
        switch (configType) {
            case PROD:
                prodConfigButton.setChecked(true);
                break;
            case DEV:
                devConfigButton.setChecked(true);
                break;
            case TEST:
                testConfigButton.setChecked(true);
                break;
        }
        if (useTestServer) {
            compositionTestButton.setChecked(true);
        } else {
            compositionProdButton.setChecked(true);
        }
        // Mode 1 selects "on", 2 selects "off", and any other value selects "actual".
        subscriptionRadioGroup.check(subscriptionMode == 1 ? R.id.easter_egg_rb_subscription_on : subscriptionMode == 2 ? R.id.easter_egg_rb_subscription_off : R.id.easter_egg_rb_subscription_actual);
        // For mode 1 or 2 this also selects active or expired in the state group, which the next
        // statement then overrides with the stored state.
        setSubscriptionViewsVisible(subscriptionMode);
        String subsState = subsStatePref.getValue(context);
        // A known stored state wins; an unknown or null state falls back to expired when the mode
        // is 2 and to active otherwise. For example, null with mode 2 selects expired, while
        // "paused" with mode 1 still selects paused.
        subsStateRadioGroup.check("active".equals(subsState) ? R.id.easter_egg_rb_subs_state_active :
                "cancelled".equals(subsState) ? R.id.easter_egg_rb_subs_state_cancelled :
                        "in_grace".equals(subsState) ? R.id.easter_egg_rb_subs_state_in_grace :
                                "on_hold".equals(subsState) ? R.id.easter_egg_rb_subs_state_on_hold :
                                        "paused".equals(subsState) ? R.id.easter_egg_rb_subs_state_paused :
                                                "expired".equals(subsState) || subscriptionMode == 2 ? R.id.easter_egg_rb_subs_state_expired :
                                                        R.id.easter_egg_rb_subs_state_active);
        subsSkuEditText.setText(subsSku == null ? "" : subsSku);
        geoIpCountryEditText.setText(geoIpCountry);
        // The hint shows the country held in the remote_config preferences, so an empty field
        // still shows the value that applies when no override is set.
        geoIpCountryEditText.setHint(context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).getString("geoip_country", ""));
        if (consentStatus != null) {
            switch (consentStatus) {
                case UNKNOWN:
                    gdprUnknownButton.setChecked(true);
                    break;
                case NON_PERSONALIZED:
                    gdprNonPersonButton.setChecked(true);
                    break;
                case PERSONALIZED:
                    gdprPersonButton.setChecked(true);
                    break;
            }
        }
        webTabUrlEditText.setText(webTabUrl);

        Context context2 = view.getContext();
        ViewGroup checkBoxContainer2 = checkBoxContainer;
        int len = checkBoxControllers.size();
        checkBoxStates = new boolean[len];
        // Initial states are set here before any listener is attached further down. That way,
        // filling the boxes never calls setChecked. The snapshot in checkBoxStates is what
        // onDestroy compares against.
        while (--len >= 0) {
            boolean checked = checkBoxControllers.get(len).isChecked(context2);
            checkBoxStates[len] = checked;
            ((CheckBox) checkBoxContainer2.getChildAt(len)).setChecked(checked);
        }

        // Listeners are attached only after every widget has been filled, so none of the
        // setChecked and check calls above fired a handler or wrote a preference.
        androidIdEditText.setOnFocusChangeListener(this);
        aidEditText.setOnFocusChangeListener(this);
        configRadioGroup.setOnCheckedChangeListener(this);
        compositionRadioGroup.setOnCheckedChangeListener(this);
        subscriptionRadioGroup.setOnCheckedChangeListener(this);
        subsStateRadioGroup.setOnCheckedChangeListener(this);
        geoIpCountryCleanButton.setOnClickListener(this);
        gdprRadioGroup.setOnCheckedChangeListener(this);
        copyTokenButton.setOnClickListener(this);
        copyStoredParamsButton.setOnClickListener(this);
        deleteImagesButton.setOnClickListener(this);
        expireImagesButton.setOnClickListener(this);
        crashAppButton.setOnClickListener(this);
        consumeInAppPurchaseButton.setOnClickListener(this);
        webTabUrlTestButton.setOnClickListener(this);
        webTabUrlCleanButton.setOnClickListener(this);
        view.findViewById(R.id.easter_egg_container).setOnClickListener(this);
        ViewGroup checkBoxes = checkBoxContainer;
        int childCount = checkBoxes.getChildCount();
        // Attaches the same listener to every checkbox; onCheckedChanged finds the controller from
        // the box's index in the container.
        while (--childCount >= 0) {
            ((CheckBox) checkBoxes.getChildAt(childCount)).setOnCheckedChangeListener(this);
        }

        // Hides the touchable overlay one second after the view is created; the isDead check skips
        // the lookup if the fragment is gone by then.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UtilsCommon.isDead(EasterEggDialogFragment.this)) return;
                view.findViewById(R.id.easter_egg_touchable_overlay).setVisibility(View.GONE);
            }
        }, 1000);

        //adapt toolbar overlay
        Resources res = view.getContext().getResources();
        // Uses the platform's status_bar_height dimension when present, otherwise falls back to 24
        // dp on Marshmallow and later and 25 dp before it.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resourceId > 0
                ? res.getDimensionPixelSize(resourceId)
                : UtilsCommon.dpToPx(UtilsCommon.hasMarshmallow() ? 24 : 25);
        // The overlay covers status bar plus toolbar; for example a 63 px status bar and a 168 px
        // toolbar give 231 px.
        int toolBarHeight = statusBarHeight + res.getDimensionPixelSize(R.dimen.toolbar_height);
        View overlay = view.findViewById(R.id.easter_egg_toolbar_overlay);
        ViewGroup.LayoutParams params = overlay.getLayoutParams();
        if (params != null) {
            params.height = toolBarHeight;
            overlay.setLayoutParams(params);
        }
    }

    /**
     * Mode 0 hides the whole subscription-state block. Mode 1 shows only active, cancelled and
     * in_grace and selects active; mode 2 shows only on_hold, paused and expired and selects
     * expired. Once listeners are attached, that check fires onCheckedChanged for the state group,
     * which stores the state and notifies banners.
     */
    public final void setSubscriptionViewsVisible(int mode) {
        subsStateRadioGroup.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        subsStateTextView.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        subsSkuTextView.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        subsSkuEditText.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        if (mode != 0) {
            subsActiveButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            subsCancelledButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            subsInGraceButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            subsOnHoldButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
            subsPausedButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
            subsExpiredButton.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
            subsStateRadioGroup.check(mode == 1 ? R.id.easter_egg_rb_subs_state_active : R.id.easter_egg_rb_subs_state_expired);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Handlers posted or fired after the fragment is finished are ignored, so requireContext
        // below does not throw.
        if (UtilsCommon.isDead(this)) return;
        final Context context = requireContext();
        switch (group.getId()) {
            case R.id.easter_egg_rg_choose_config:
                // Any checked id other than the test or dev button, including the prod button,
                // maps to PROD.
                SyncConfigService.ConfigType configType = checkedId == testConfigButton.getId() ?
                        SyncConfigService.ConfigType.TEST :
                        checkedId == devConfigButton.getId() ?
                                SyncConfigService.ConfigType.DEV : SyncConfigService.ConfigType.PROD;
                SyncConfigService.setConfigType(context, configType);
                configChanged = true;
                break;
            case R.id.easter_egg_rg_choose_composition:
                RestClient.setUseTestServer(context, checkedId == compositionTestButton.getId());
                configChanged = true;
                break;
            case R.id.easter_egg_rg_subscription:
                // Maps the checked button to the same 0/1/2 mode that onCreate reads, updates
                // which state buttons are visible, and stores the mode.
                int mode = checkedId == R.id.easter_egg_rb_subscription_on ?
                        1 : checkedId == R.id.easter_egg_rb_subscription_off ?
                        2 : 0;
                setSubscriptionViewsVisible(mode);
                context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                        .putInt(forceSubscriptionPref.key, mode).apply();
                configChanged = true;
                break;
            case R.id.easter_egg_rg_subs_state:
                // A checked id that matches none of the six buttons stores null.
                String subsState = checkedId == R.id.easter_egg_rb_subs_state_active ? "active" :
                        checkedId == R.id.easter_egg_rb_subs_state_cancelled ? "cancelled" :
                                checkedId == R.id.easter_egg_rb_subs_state_in_grace ? "in_grace" :
                                        checkedId == R.id.easter_egg_rb_subs_state_on_hold ? "on_hold" :
                                                checkedId == R.id.easter_egg_rb_subs_state_paused ? "paused" :
                                                        checkedId == R.id.easter_egg_rb_subs_state_expired ? "expired" :
                                                                null;
                subsStatePref.setValue(context, subsState);
                // A state change does not set configChanged; instead banner consumers are told to
                // refresh.
                WebBannerPreloaderService.notifyBannersChanged(context);
                break;
            case R.id.easter_egg_rg_choose_gdpr:
                ConsentStatus consentStatus = checkedId == gdprUnknownButton.getId() ?
                        ConsentStatus.UNKNOWN :
                        checkedId == gdprNonPersonButton.getId() ?
                                ConsentStatus.NON_PERSONALIZED :
                                checkedId == gdprPersonButton.getId() ?
                                        ConsentStatus.PERSONALIZED :
                                        null;
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (UtilsCommon.isDead(this)) return;
        switch (v.getId()) {
            case R.id.easter_egg_et_android_id:
                EditText et = androidIdEditText;
                if (!hasFocus) break;
                et.post(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isDead(EasterEggDialogFragment.this)) return;
                        Utils.hideKeyboard(getActivity(), et);
                    }
                });
                break;
            case R.id.easter_egg_et_aid:
                EditText et2 = aidEditText;
                if (!hasFocus) break;
                et2.post(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsCommon.isDead(EasterEggDialogFragment.this)) return;
                        Utils.hideKeyboard(getActivity(), et2);
                    }
                });
                break;
        }
    }

    /**
     * Has an empty body.
     */
    public static void noOp() {

    }

    /**
     * Returns false in every case.
     */
    public static boolean isDebugBuild() {
        return false;
    }

    /**
     * Returns false in every case.
     */
    public static boolean isDeveloperBuild() {
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (UtilsCommon.isDead(this)) return;
        final Context context = requireContext();
        int idx = checkBoxContainer.indexOfChild(buttonView);
        checkBoxControllers.get(idx).setChecked(context, isChecked);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onClick(View v) {
        if (UtilsCommon.isDead(this)) return;
        final Context context = requireContext();
        switch (v.getId()) {
            case R.id.easter_egg_container:
                Utils.hideKeyboard(getActivity(), androidIdEditText);
                break;
            case R.id.easter_egg_btn_copy_token:
                String token = Utils.getFcmToken(context);
                // A missing FCM token is copied as an empty string rather than null.
                Utils.copyToClipboard(context, "PhotoLab FMC token", token == null? "" : token);
                break;
            case R.id.easter_egg_btn_copy_stored_params:
                String storedParams = AnalyticsWrapper.getAnalyticManager(context).storedParams.toString();
                Utils.copyToClipboard(context, "Params:", storedParams);
                break;
            case R.id.easter_egg_btn_del_imgs:
                // The task keeps only the application context, so it can finish and show its toast
                // after the dialog closes.
                new DeleteCachedImagesAsync(context).execute();
                break;
            case R.id.easter_egg_btn_expire_imgs:
                new ExpireRemoteImages(context).execute();
                break;
            case R.id.easter_egg_btn_geoip_country_clean:
                geoIpCountryEditText.setText("");
                break;
            case R.id.easter_egg_btn_crash_app:
                // Throwing null raises a NullPointerException on the main thread, which crashes
                // the app.
                throw null;
            case R.id.easter_egg_btn_consume_in_app_purchase:
                BaseActivity activity = (BaseActivity) requireActivity();
                break;
            case R.id.easter_egg_btn_web_tab_url_test:
                // Only fills the field; the URL is saved, and a restart triggered, in onDestroy
                // when it differs from the stored value.
                webTabUrlEditText.setText("http://ci.example/hackathon_2018_10/callback.html");
                break;
            case R.id.easter_egg_btn_web_tab_url_clean:
                webTabUrlEditText.setText("");
                break;
        }
    }

    @Override
    public void onDestroy() {
        String androidId2 = androidIdEditText.getText().toString().trim();
        String aid2 = aidEditText.getText().toString().trim();
        String geoIpCountry2 = geoIpCountryEditText.getText().toString().trim();
        String webTabUrl2 = webTabUrlEditText.getText().toString().trim();
        String subsSku2 = subsSkuEditText.getText().toString().trim();
        Context context = requireContext();
        // A changed Android ID or aid is saved as a custom override, even an empty one, and forces
        // a restart.
        if (!androidId.equals(androidId2)) {
            customAndroidIdPref.setValue(context, androidId2);
            configChanged = true;
        }
        if (!aid.equals(aid2)) {
            customAidPref.setValue(context, aid2);
            configChanged = true;
        }
        // Saves only when the text differs and at least one side is non-empty, so a stored null
        // against an empty field is not a change. Stored "DE" against typed "de" differs and is
        // saved, and the wrapper upper-cases it back to "DE". An empty field stores null. Country
        // and SKU changes do not force a restart.
        if (!TextUtils.equals(geoIpCountry, geoIpCountry2) && (!TextUtils.isEmpty(geoIpCountry) || !TextUtils.isEmpty(geoIpCountry2))) {
            geoIpCountryPref.setValue(context, TextUtils.isEmpty(geoIpCountry2) ? null : geoIpCountry2);
        }
        if (!TextUtils.equals(subsSku, subsSku2) && (!TextUtils.isEmpty(subsSku) || !TextUtils.isEmpty(subsSku2))) {
            subsSkuPref.setValue(context, TextUtils.isEmpty(subsSku2) ? null : subsSku2);
        }
        // Unlike country and SKU, an emptied web-tab field is stored as the empty string, not
        // null, and a change forces a restart.
        if (!TextUtils.equals(webTabUrl, webTabUrl2) && (!TextUtils.isEmpty(webTabUrl) || !TextUtils.isEmpty(webTabUrl2))) {
            webTabUrlPref.setValue(context, webTabUrl2);
            configChanged = true;
        }
        boolean restart = configChanged;
        // A restart is also needed if any restart-only box ends up different from its snapshot;
        // toggling a box on and off again leaves it equal and does not count.
        for (int i = checkBoxContainer.getChildCount() - 1; i >= 0; i--) {
            if (checkBoxControllers.get(i).requiresRestart && ((CheckBox) checkBoxContainer.getChildAt(i)).isChecked() != checkBoxStates[i]) {
                restart = true;
                break;
            }
        }
        configChanged = restart;
        if (configChanged) {
            // restart application
            Utils.showToast(context, "Application will now restart", ToastType.TIP);
            // The Handler is bound to the looper of the thread running onDestroy; the 800 ms delay
            // leaves time for the toast to appear and the apply() writes to be queued before the
            // process exits with status 2.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(2);
                }
            }, 800);
        }
        super.onDestroy();
    }

    public static class DeleteCachedImagesAsync extends AsyncTask<Void, Object, Throwable> {
        @SuppressLint("StaticFieldLeak")
        public final Context appContext;

        public DeleteCachedImagesAsync(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public Throwable doInBackground(Void... nothing) {
            Throwable error = null;
            try {
                File imgsDir = new File(Utils.getCacheDir(appContext), CacheAndUpload.IMAGES_DIR_NAME);
                if (imgsDir.isDirectory()) {
                    File[] files = imgsDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return true;
                        }
                    });
                    if (!UtilsCommon.isEmpty(files)) {
                        for (File file : files) {
                            if (file != null && file.isFile() && !file.delete() && error == null) {
                                error = new IllegalStateException("Some cached images have not been deleted!");
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                error = e;
                e.printStackTrace();
            }
            return error;
        }

        @Override
        public void onPostExecute(Throwable error) {
            // With no error, or an error whose localized message is null, the default text is
            // shown.
            String message = (error != null ? error.getLocalizedMessage() : null);
            if (message == null) message = "Cached images deleted";
            Utils.showToast(appContext, message, ToastType.TIP);
        }
    }

    public static class ExpireRemoteImages extends AsyncTask<Void, Object, Throwable> {
        @SuppressLint("StaticFieldLeak")
        public final Context appContext;

        public ExpireRemoteImages(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public Throwable doInBackground(Void... nothing) {
            Throwable error = null;
            try {
                RecentImageSource source = RecentImageSource.getInstance(appContext);
                ContentValues values = new ContentValues(1);
                values.put("uri", "http://temp-images.example/0000000000000000000000000000000000000000.jpeg");
                source.dbHelper.getWritableDatabase().update("recent", values, null, null);
            } catch (Throwable e) {
                error = e;
                e.printStackTrace();
            }
            return error;
        }

        @Override
        public void onPostExecute(Throwable error) {
            // With no error, or an error without a localized message, the default text is shown.
            String message = (error != null ? error.getLocalizedMessage() : null);
            if (message == null) message = "All remote links are dead";
            Utils.showToast(appContext, message, ToastType.TIP);
        }
    }

    public static class IntPrefsWrapper {
        public final String key;
        public final int defaultValue;

        public IntPrefsWrapper(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Reads and writes one string key in the TAG preferences file; getValue returns defaultValue
     * when the key is absent.
     */
    public static class StringPrefsWrapper {
        public final String key;
        public final String defaultValue;

        public StringPrefsWrapper(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getValue(@NonNull Context context) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            return prefs.getString(key, defaultValue);
        }

        public void setValue(@NonNull Context context, String value) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // apply() writes asynchronously; passing null for value removes the key, so a later
            // getValue returns defaultValue.
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * One boolean flag in the TAG preferences file, shown as a checkbox titled by title;
     * requiresRestart makes a changed box restart the app when the dialog is destroyed.
     */
    public static class CheckBoxController {
        public final String title;
        public final String key;
        public final boolean defaultValue;
        public final boolean requiresRestart;

        public CheckBoxController(String title, String key, boolean defaultValue, boolean requiresRestart) {
            this.title = title;
            this.key = key;
            this.defaultValue = defaultValue;
            this.requiresRestart = requiresRestart;

            // Registration happens in the constructor, so creating any instance adds a checkbox to
            // every dialog built afterwards, in creation order.
            checkBoxControllers.add(this);
        }

        public boolean isChecked(@NonNull Context context) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            return prefs.getBoolean(key, defaultValue);
        }

        public void setChecked(@NonNull Context context, boolean checked) {
            SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(key, checked).apply();
        }
    }
}
