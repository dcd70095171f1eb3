/*
 * Groups the presenter and view types of the album and gallery screens: an activity implements a
 * presenter and builds a view subclass, passing itself in. The view forwards user actions through
 * getPresenter(), and the presenter pushes state back through the view's setters. Views hold the
 * Activity that created them for context and toasts.
 */
package com.melrozo.xjzshou.album.app;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melrozo.xjzshou.album.api.widget.Widget;
import com.melrozo.xjzshou.album.mvp.BasePresenter;

import java.util.List;

/**
 * What the album and gallery screens (presenters) and their views offer each other.
 */
public final class Contract {

    /**
     * Unlike GalleryPresenter, this does not extend BasePresenter.
     */
    public interface AlbumPresenter {
        void clickFolderSwitch();

        void tryCheckItem(CompoundButton button, int position);

        void tryPreviewItem(int position);

        void tryPreviewChecked();

        void tryShare();

        void complete();

        void empty();

        void download();

        void delete();
    }

    public interface GalleryPresenter extends BasePresenter {
        void clickItem(int position);

        void longClickItem(int position);

        void onCurrentChanged(int position);

        void onCheckedChanged();

        void download();

        void delete();

        void complete();

        void tryShare();
    }

    /**
     * A view bound to its screen and its presenter.
     */
    public abstract static class BaseView<P> {
        /**
         * getContext and both toast methods use this activity.
         */
        private final Activity mActivity;
        private final P mPresenter;

        public BaseView(Activity activity, P presenter) {
            this.mActivity = activity;
            this.mPresenter = presenter;
        }

        public P getPresenter() {
            return mPresenter;
        }

        public Context getContext() {
            return mActivity;
        }

        public void toast(CharSequence message) {
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }

        /**
         * The int is read as a string resource id, not shown as a number.
         */
        public void toast(int message) {
            Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Hooks for a view that adds a menu to its screen.
         */
        protected void onCreateOptionsMenu(Menu menu) {
        }

        /**
         * Empty by default, like onCreateOptionsMenu; a view overrides it to react to its menu.
         */
        protected void onOptionsItemSelected(MenuItem item) {
        }
    }

    public abstract static class AlbumView extends BaseView<AlbumPresenter> {
        public AlbumView(Activity activity, AlbumPresenter presenter) {
            super(activity, presenter);
        }
    }

    /**
     * Data is the item type of the pager; GalleryActivity uses AlbumFile.
     */
    public abstract static class GalleryView<Data> extends BaseView<GalleryPresenter> {
        public GalleryView(Activity activity, GalleryPresenter presenter) {
            super(activity, presenter);
        }

        /**
         * isChecked says whether check boxes are offered; GalleryActivity passes true.
         */
        public abstract void setupViews(Widget widget, boolean isChecked);

        public abstract void bindData(List<Data> previews);

        /**
         * GalleryActivity relies on this to report the page back through onCurrentChanged, except
         * on page 0, where it calls that method itself.
         */
        public abstract void setCurrentItem(int currentPosition);

        public abstract void setTitle(String title);

        public abstract void setChecked(boolean isChecked);

        public abstract void setDurationDisplay(boolean isDisplay);

        public abstract void setDuration(String durationFormat);

        public abstract void setCompleteText(String completeText);

        public abstract void setBottomDisplay(boolean isDisplay);

        /**
         * GalleryActivity drives this from AlbumFile.isDisable of the current page.
         */
        public abstract void setLayerDisplay(boolean isDisplay);
    }
}
