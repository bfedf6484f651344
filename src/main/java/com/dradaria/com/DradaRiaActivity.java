package com.dradaria.com;

import android.view.View;
import android.widget.TextView;

public class DradaRiaActivity extends DradaRiaBaseActivity {
    static final String EXTRA_KEEP_SPLASH = "dradaria.keep_splash";

    static final class StreamingSpec {
    }

    final class HeroAdapter {
        void onHeroItemClick(DradaRiaModels.CatalogItem item, View v) {
        }
    }

    final class LoadTask {
        void loadTaskRunStep() {
        }
    }

    void advanceHeroCarousel() {
    }

    void hideStartupSplash() {
    }

    void showProfileMenu() {
    }

    void reloadCurrent() {
    }

    void onCatalogRowClick(DradaRiaApi.HomeSection section, View v) {
    }

    void onHeroClick(DradaRiaModels.CatalogItem item, View v) {
    }

    void onHeroDetailClick(DradaRiaModels.CatalogItem item, TextView textView, View v) {
    }

    void onPageButtonClick(boolean current, int page, View v) {
    }

    void onStreamingRowClick(StreamingSpec spec, View v) {
    }

    void onTopTabClick(Runnable task, String label, View v) {
    }

    void openContinueWatching(ContinueWatchingStore.Entry entry) {
    }

    void refreshTopTabsStepA() {
    }

    void refreshTopTabsStepB() {
    }

    void refreshTopTabsStepC() {
    }

    void refreshTopTabsStepD() {
    }

    void refreshTopTabsStepE() {
    }

    void refreshTopTabsStepF() {
    }

    void onCreateFirstClick(View v) {
    }

    void onCreateSecondClick(View v) {
    }

    void onCreateThirdClick(View v) {
    }

    void onCreateFourthClick(View v) {
    }

    void onCreateFifthClick(View v) {
    }

    void onCreateSixthClick(View v) {
    }

    void onCreateSeventhClick(View v) {
    }

    void onCreateEighthClick(View v) {
    }

    void onVipCardInitialClick(View v) {
    }

    void onVipCardPrimaryClick(View v) {
    }

    void onVipCardSecondaryClick(View v) {
    }

    void onVipCardTertiaryClick(View v) {
    }
}
