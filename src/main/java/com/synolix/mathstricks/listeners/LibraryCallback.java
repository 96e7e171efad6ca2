package com.synolix.mathstricks.listeners;

import android.view.View;

import com.synolix.mathstricks.data.BookInfo;

/**
 * Callbacks from the library screens (tabs, list adapters, drawer) to the hosting library activity.
 */
public interface LibraryCallback {

    void onProductClick(BookInfo bookInfo, View view);

    void onProductLongClick(BookInfo bookInfo, View view);

    void showStudyPackagesTab(boolean fromMenu);

    void runStartupTasks();

    void goBack();

    void loadRecommendation();

    void onFirstCategoryLoaded();

    void onComboTabSelected();
}
