/*
 * Builds the phone-side settings screen for this watch face as a sequence of cards, each filled
 * with switches, spinners, color and thumbnail pickers bound to string keys in the DataMap passed
 * in. Many controls are added only when mForWatch is set, so the same method produces a shorter
 * screen otherwise. The class also gives the base activity the in-app purchase key and the preset
 * fragment, and it calls the base setup once its own cards are built.
 */
package fr.beldelin.wear.watch.rapier;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFaceConfig;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.maps.MapsActivity;
import fr.beldelin.wear.watch.frameworkmobile.preset.AbstractPresetFragment;

public class WatchFaceCompanionConfigActivity extends AbstractWatchFaceCompanionConfigActivity {

    @Override
    protected String getInAppPurchasePublicKey() {
        // The key is made by joining the three WatchFaceConfig parts in this fixed order; changing
        // the order gives a different string.
        return WatchFaceConfig.base64EncodedPublicKey1 +
                WatchFaceConfig.base64EncodedPublicKey2 +
                WatchFaceConfig.base64EncodedPublicKey3;
    }

    @Override
    protected AbstractPresetFragment getPresetFragmentInstance() {
        // Returns a new PresetFragment on every call rather than a cached one.
        return new PresetFragment();
    }

    /**
     * Cards and controls appear in the order they are added, so moving a call moves its control on
     * screen. Each control is tied to a string key, and renaming a key here detaches it from any
     * value already stored under the old name. The last argument depends on the control type: a
     * color resource for color pickers, 0 or 1 for switches, and a number for spinners and the
     * thumbnail picker.
     */
    @Override
    protected void setUpAllPickersImpl(DataMap config) {

        // Visual
        CardContainer visualCard = addCard(R.string.titleVisual, false, true);
        // BG
        addThumb(visualCard, true, R.string.backgroundIdx, -1, R.array.bg_arrays, "BACKGROUND_IDX", config, 0);

        // These four colors all use color_main_array as their palette, but each passes a different
        // color resource.
        addColor(visualCard, false, R.string.bgColor, R.array.color_main_array, "BG_COLOR", config, R.color.digitalbg);
        addColor(visualCard, false, R.string.textColor, R.array.color_main_array, "DIGIT_TEXT_COLOR", config, R.color.digital);
        addColor(visualCard, false, R.string.handsColor, R.array.color_main_array, "HANDSH_COLOR", config, R.color.blue600_color_widgets_center);
        addColor(visualCard, false, R.string.dotsColor, R.array.color_main_array, "HANDSS_COLOR", config, R.color.red600_color_widgets_center);
        // The blend color uses its own array, color_background_blend, and passes R.color.noblend;
        // unlike the colors above, it also takes a description string.
        addColor(visualCard, true, R.string.bgBlendColor, R.string.blendDesc, R.array.color_background_blend, "BG_BLEND_COLOR", config, R.color.noblend);
        addSwitch(visualCard, false, R.string.needles, "NEEDLES", config, 1);
        addSwitch(visualCard, false, R.string.hideBattW, "WIDGET_HIDE_BATTERY_W", config, 0);
        addSwitch(visualCard, false, R.string.hideBattM, "WIDGET_HIDE_BATTERY_M", config, 0);

        // The seconds-dots switch is added only when mForWatch is true, while the needle and
        // battery switches above are added either way.
        if(mForWatch) {
            addSwitch(visualCard, false, R.string.secondDots, "SECOND_DOTS", config, 1);
        }

        // Widgets
        CardContainer widgetsCard = addCard(R.string.titleWidgets, true, true);
        // When mForWatch is false, the widgets card gets only the background-restriction entry
        // added after this block.
        if(mForWatch) {
            // The left and right widget slots both pass 7 and the center passes 0, all from
            // widget_arrays.
            addWidgetSpinner(widgetsCard, true, R.string.widgetLeft, R.array.widget_arrays, "WIDGET_LEFT", config, 7);
            addWidgetSpinner(widgetsCard, true, R.string.widgetCenter, R.array.widget_arrays, "WIDGET_CENTER", config, 0);
            addWidgetSpinner(widgetsCard, true, R.string.widgetRight, R.array.widget_arrays, "WIDGET_RIGHT", config, 7);
            addInfo(widgetsCard, R.string.moreData, R.string.moreDataSmall, R.string.moreDataDesc);
            addFitConnection(widgetsCard);
            addSwitch(widgetsCard, true, R.string.tintComplication, R.string.tintComplicationDesc, "WIDGET_COMPLICATION_TINT", config, 0);
            addSwitch(widgetsCard, true, R.string.hideComplication, R.string.hideComplicationDesc, "WIDGET_COMPLICATION_HIDE", config, 0);
        }
        addBackgroundRestriction(widgetsCard);

        // Shortcuts
        CardContainer shortcutsCard = addCard(R.string.titleShortcuts, true, true);
        // Without mForWatch, the shortcuts card holds only the hide switch, because the four
        // corner spinners and their descriptor are inside this block.
        if(mForWatch) {
            addDescriptor(shortcutsCard, R.string.shortcutsDesc);
            addShortcutSpinner(shortcutsCard, true, R.string.shortcutTLeft, R.array.shortcut_arrays, "SHORTCUT_TLEFT", config, 0);
            addShortcutSpinner(shortcutsCard, true, R.string.shortcutTRight, R.array.shortcut_arrays, "SHORTCUT_TRIGHT", config, 4);
            addShortcutSpinner(shortcutsCard, true, R.string.shortcutBLeft, R.array.shortcut_arrays, "SHORTCUT_BLEFT", config, 3);
            addShortcutSpinner(shortcutsCard, true, R.string.shortcutBRight, R.array.shortcut_arrays, "SHORTCUT_BRIGHT", config, 8);
        }
        addSwitch(shortcutsCard, true, R.string.hideShortcut, R.string.hideShortcutDesc, "SHORTCUT_HIDE", config, 0);

        // Refresh
        CardContainer refreshCard = addCard(R.string.titleRefresh, true);
        addSpinner(refreshCard, false, R.string.weatherRefresh, R.array.weatherRefresh_arrays, "WEATHER_REFRESH", config, 1);
        if(mForWatch) {
            addSpinner(refreshCard, false, R.string.heartRefresh, R.array.heartRefresh_arrays, "HEART_REFRESH", config, 1);
        }

        // Units
        CardContainer unitsCard = addCard(R.string.titleUnits, true);
        addSwitch(unitsCard, false, R.string.weekIsoUnit, "WEEK_ISO", config, 0);
        addSpinner(unitsCard, false, R.string.weatherUnit, R.array.weatherUnit_arrays, "WEATHER_UNIT", config, 0);
        // The ambient card is created inside this block, so without mForWatch it does not exist
        // and the units card holds only the week switch and the weather spinner.
        if(mForWatch) {
            addSpinner(unitsCard, false, R.string.distanceUnit, R.array.distanceUnit_arrays, "DISTANCE_UNIT", config, 0);

            // Ambient
            CardContainer ambientCard = addCard(R.string.titleAmbient, true);
            addSpinner(ambientCard, true, R.string.ambientFull, R.string.ambientFullDesc, R.array.ambientFull_arrays, "AMBIENT_FULL", config, 0);
            addColor(ambientCard, false, R.string.ambientColor, R.string.ambientColorDesc, R.array.color_ambient_array, "AMBIENT_LUMINOSITY", config, R.color.white);
            addSwitch(ambientCard, false, R.string.ambientDeco, "AMBIENT_DECO", config, 1);
            addSwitch(ambientCard, false, R.string.needlesamb, "NEEDLESAMB", config, 1);
            addSwitch(ambientCard, false, R.string.digitalamb, "DIGITALAMB", config, 1);
            addSwitch(ambientCard, false, R.string.batteryamb, "BATTERYAMB", config, 1);
            addSwitch(ambientCard, false, R.string.dateamb, "DATEAMB", config, 1);
            addSwitch(ambientCard, false, R.string.ambientProtect, R.string.ambientProtectDesc, "BURNPROTECT", config, 0);
            addSwitch(ambientCard, true, R.string.ambientKeep, R.string.ambientKeepDesc, "AMBIENT_KEEP", config, 0);
        }

        CardContainer weatherCard = addCard(R.string.titleWeather, true);
        // Unlike the other controls, this switch and the provider spinner below take no DataMap;
        // the button opens MapsActivity.
        addSwitchForButton(weatherCard, true, R.string.position, R.string.positionDesc, "WEATHER_POSITION_MANUAL", 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built from the clicked view's context, so the map screen starts
                // from whatever context hosts the control.
                Intent i = new Intent(v.getContext(), MapsActivity.class);
                v.getContext().startActivity(i);
            }
        });
        addPrefSpinner(weatherCard, false, R.string.weatherProviderTitle, R.string.weatherProviderDesc, R.array.wprovider_arrays, "WEATHER_PROVIDER", 0);
        addUpdateWeatherNowButton(weatherCard);

        // General
        CardContainer generalCard = addCard(R.string.titleGeneral, true);
        addSyncPremium(generalCard);
        // The timezone choices come from a TimezonePopulateRunnable instead of an array resource.
        addSpinner(generalCard, true, R.string.timezone, new TimezonePopulateRunnable(), "TIMEZONE", config, 0);
        // The driver name passes a string resource, R.string.app_name_wf, as its last argument
        // instead of a number.
        addEditText(generalCard, true, R.string.driverName,"DRIVER_NAME", config, R.string.app_name_wf);
        addSwitch(generalCard, false, R.string.brandName,"BRAND_NAME", config, 1);
        addSwitch(generalCard, false, R.string.date,"EUROPEAN_DATE", config, 0);
        addSwitch(generalCard, false, R.string.dateForcedUS,"FORCED_US_DATE", config, 0);
        addSwitch(generalCard, false, R.string.twelveMode,"TWELVE_MODE", config, 0);
        addSwitch(generalCard, false, R.string.leadingZero,"LEADING_ZERO", config, 0);
        if(mForWatch) {
            addSpinner(generalCard, false, R.string.screenOn, R.string.screenOnDesc, R.array.screenOn_arrays, "SCREEN_ON_DURATION", config, 0);
            addSwitch(generalCard, false, R.string.vibrateBlueTooth, "VIBRATE_BLUETOOTH", config, 0);
            addSwitch(generalCard, false, R.string.vibrate, "VIBRATE", config, 0);
            // This call comes after the vibrate switch and before the hours selector; the vibrate
            // window is stored under two keys, VIBRATE_FROM and VIBRATE_TO, both passed 0.
            forceNoSeparator(generalCard);
            addHoursSelector(generalCard, "VIBRATE_FROM", "VIBRATE_TO", config, 0,0);
            addSwitch(generalCard, false, R.string.lefty,"LEFTY", config, 0);
            addSwitch(generalCard, false, R.string.bigCard, "BIG_CARD", config, 0);
            addSwitch(generalCard, false, R.string.transCard, "TRANSLUCENT_CARD", config, 0);
            addSwitch(generalCard, false, R.string.hideAmbCard,"AMBIENT_HIDDEN_CARD", config, 0);

            // Interactive
            CardContainer interactivCard = addCard(R.string.titleInteractiv, true, true);
            addDescriptor(interactivCard, R.string.interactivDesc);
            addSpinner(interactivCard, true, R.string.interactivWidget, R.array.interactivity_arrays, "INTERACTIV_MODE", config, 2);
            addSwitch(interactivCard, true, R.string.locker, R.string.lockerDesc, "LOCKER", config, 0);
            addInteractiveAreasButton(interactivCard);
        }

        // The base implementation runs only after every card here has been added, so anything it
        // appends comes after the General or Interactive card.
        super.setUpAllPickersImpl(config);
    }
}
