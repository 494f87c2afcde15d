package ru.wellalix.customerdisplay.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

/**
 * Screen base: keeps its view id across recreation, so the presenter saved under that id in
 * PresentersStorage is found again by attachPresenter(); removes and destroys it when finishing.
 */
public abstract class BaseActivity extends AppCompatActivity implements IView {

    private static final String VIEW_ID_KEY = "base_activity_view_id";

    protected String viewId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewId = savedInstanceState == null ? null : savedInstanceState.getString(VIEW_ID_KEY);
        if (viewId == null) {
            viewId = generateViewId();
        }
        attachPresenter();
        if (savedInstanceState != null) {
            getPresenter().restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(VIEW_ID_KEY, viewId);
        getPresenter().saveState(outState);
        getPresenter().savePresenter(viewId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            getPresenter().removePresenter(viewId);
            getPresenter().destroyPresenter();
        }
    }

    /** android-all marks findViewById nullable; the screens look up views their layouts hold. */
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }

    public String getViewId() {
        return viewId;
    }

    @Override
    public String generateViewId() {
        return getClass().getName() + ":" + UUID.randomUUID();
    }

    protected abstract void attachPresenter();

    public abstract IPresenter<? extends IView> getPresenter();
}
