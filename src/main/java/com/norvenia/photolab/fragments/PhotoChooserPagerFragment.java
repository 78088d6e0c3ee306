/*
 * Builds a tabbed photo picker. A ViewPager holds gallery, faces and web pages, plus a celebs page
 * for templates that make it the default tab; around it sit an album list that switches the
 * gallery page to one album, a camera launcher, and a PhotoMultiListFragment child for templates
 * that take several photos. Taps on pages come back through openPhotos or openRecent into choose,
 * which either fills free slots of the multi list or hands the photos to the client and starts a
 * background upload. The tabs list, albumName and the pager adapter share state: the adapter
 * builds pages from tabs and rebuilds the gallery page when albumName changes. One support action
 * mode at a time, owned by a page or by the multi list, handles selecting and deleting.
 */
package com.norvenia.photolab.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.norvenia.creepyartist.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.groups.PhotoChooserAlbumAdapter;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.diffutil.ExtDiffCallback;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AlbumData;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photo chooser: tabs of gallery pages (recent photos with the gallery or an album, faces) and
 * web search pages, an album list, the camera, and for multi-photo templates the list of chosen
 * photos (PhotoMultiListFragment) above the tabs. A chosen photo goes to the client: at once for
 * a single-photo template, through the multi list's next button otherwise.
 */
public class PhotoChooserPagerFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(PhotoChooserPagerFragment.class);

    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    /**
     * Argument key under which each page carries its tab name; findPage finds pages by it.
     */
    public static final String EXTRA_PAGE = "page";
    /**
     * Saved-state key for the album shown, written in onSaveInstanceState and read in onCreate.
     */
    public static final String EXTRA_ALBUM = "album";

    /**
     * Request codes that onRequestPermissionsResult and onActivityResult tell apart.
     */
    public static final int REQUEST_STORAGE_PERMISSIONS = 3401;
    public static final int REQUEST_CAMERA_PERMISSIONS = 3402;
    public static final int REQUEST_CAMERA = 3403;

    /**
     * Tab names, which are also passed on as the source of a chosen photo.
     */
    public static final String TAB_GALLERY = "gallery";
    public static final String TAB_FACES = "faces";
    public static final String TAB_WEB = "web";
    public static final String TAB_CELEBS = "celebs";

    /**
     * The screen that gets the chosen photos.
     */
    public interface PhotoChooserListener {
        /**
         * What the extras hold depends on the caller: the camera preview passes front or back in
         * extra1, and choose passes the web query and the celebrity JSON.
         */
        void onPhotoChosen(List<CropNRotateModel> models, String source, ImageView view, int position,
                           String extra1, String extra2, String extra3);

        void onPhotoChosenWithTransition(List<CropNRotateModel> models, Pair<View, String>... views);
    }

    /**
     * The host of the chooser.
     */
    public interface PhotoChooserClient extends PhotoChooserListener {
        double getSessionId();

        /**
         * Storage permissions were granted after a request.
         */
        default void onPermissionsGranted() {
        }

        /**
         * When this returns false, choose drops every chosen photo.
         */
        default boolean isPhotoChooserEnabled() {
            return true;
        }

        /**
         * False while the host shows its camera instead of the gallery.
         */
        default boolean isGalleryVisible() {
            return true;
        }

        /**
         * Extra bottom padding of the pages, e.g. under a host's bottom panel.
         */
        default int getContentPadding() {
            return 0;
        }
    }

    /**
     * A host that may open its own camera instead of the system one.
     */
    public interface OnCameraClickProcessor {
        /**
         * True when the host took care of the camera click.
         */
        default boolean processCameraClick() {
            // The default false means the system camera is opened.
            return false;
        }
    }

    /**
     * Not stored in the arguments, so after recreation it comes from onAttach; it may stay null,
     * and each use checks it.
     */
    public PhotoChooserClient photoChooserClient;
    public TemplateModel template;
    public CropNRotateModel[] cropModels;
    public boolean showCamera = true;
    /**
     * The running selection mode, or null; at most one exists at a time.
     */
    public ActionMode actionMode;
    /**
     * The page or multi list whose checked items the running mode acts on.
     */
    public Fragment actionModeOwner;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public TextView albumButton;
    public RecyclerView albumList;
    public PhotoChooserAlbumAdapter albumAdapter;
    public PagesAdapter pagesAdapter;
    /**
     * Album shown on the gallery page, or null for recent photos; it survives recreation through
     * onSaveInstanceState.
     */
    public String albumName;
    /**
     * Tab names in page order. The pager adapter, findPage and the page listener all index into
     * it, so onCreate must fill it before the view is built.
     */
    public final ArrayList<String> tabs = new ArrayList<>();

    public static PhotoChooserPagerFragment newInstance(TemplateModel template, CropNRotateModel[] cropModels,
                                                        PhotoChooserClient client, boolean showCamera) {
        PhotoChooserPagerFragment fragment = new PhotoChooserPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putParcelableArray(CropNRotateModel.TAG, cropModels);
        args.putBoolean(EXTRA_SHOW_CAMERA, showCamera);
        fragment.setArguments(args);
        // The client is kept only in the field, not in the bundle, which is why onAttach has to
        // look for it again.
        fragment.photoChooserClient = client;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After recreation the host sets itself again; until then the nearest host that is a
        // client is used.
        if (photoChooserClient == null) {
            // A parent fragment that is a client is chosen before the activity.
            if (getParentFragment() instanceof PhotoChooserClient) {
                photoChooserClient = (PhotoChooserClient) getParentFragment();
            } else if (context instanceof PhotoChooserClient) {
                photoChooserClient = (PhotoChooserClient) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        template = args.getParcelable(TemplateModel.EXTRA);
        cropModels = Utils.getParcelableArray(args, CropNRotateModel.TAG, CropNRotateModel[].class);
        showCamera = args.getBoolean(EXTRA_SHOW_CAMERA, true);
        // On a first start there is no saved album, so the gallery opens on recent photos.
        albumName = savedInstanceState != null ? savedInstanceState.getString(EXTRA_ALBUM) : null;

        tabs.add(TAB_GALLERY);
        tabs.add(TAB_FACES);
        tabs.add(TAB_WEB);
        // The celebs tab exists only for templates that make it the default, and then it is the
        // fourth page.
        if (template != null && template.isIWSTabDefault()) {
            tabs.add(TAB_CELEBS);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photo_chooser_pager_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = requireContext();

        View multiContent = view.findViewById(R.id.new_photo_chooser_multi_content);
        // The multi list is shown when the template takes several photos or when crop models were
        // passed in, and never without a template.
        boolean multi = template != null && (template.isMultiTemplate() || !UtilsCommon.isEmpty(cropModels));
        multiContent.setVisibility(multi ? View.VISIBLE : View.GONE);
        FragmentManager fm = getChildFragmentManager();
        // The list is only added once; after recreation the restored child is reused.
        if (multi && fm.findFragmentById(R.id.new_photo_chooser_multi_content) == null) {
            PhotoMultiListFragment listFragment = new PhotoMultiListFragment();
            Bundle args = new Bundle();
            args.putParcelable(TemplateModel.EXTRA, template);
            // Preset photos are passed to the list only when there are some.
            if (!UtilsCommon.isEmpty(cropModels)) {
                args.putParcelableArray(CropNRotateModel.TAG, cropModels);
            }
            listFragment.setArguments(args);
            fm.beginTransaction().add(R.id.new_photo_chooser_multi_content, listFragment).commitNow();
        }

        albumButton = view.findViewById(R.id.photo_chooser_album_button);
        albumButton.setText(albumName == null ? getString(R.string.photo_chooser_recent_gallery)
                : AlbumPicker.getLocalizedAlbumName(context, albumName));
        albumButton.setOnClickListener(v -> {
            if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;
            // Each tap on the album button toggles the album list.
            setAlbumListVisible(albumList.getVisibility() != View.VISIBLE);
        });

        albumList = view.findViewById(R.id.photo_chooser_album_list);
        albumList.setLayoutManager(new LinearLayoutManager(context));
        albumAdapter = new PhotoChooserAlbumAdapter(context, Glide.with(this), (holder, v) -> {
            if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;
            // NO_POSITION means the holder is no longer bound, and the tap is then ignored.
            int position = holder.getAdapterPosition();
            GroupRecyclerViewAdapter.PositionInfo info = position == RecyclerView.NO_POSITION ? null
                    : ((GroupRecyclerViewAdapter) albumList.getAdapter()).getPositionInfo(position);
            AlbumData album = info == null ? null : albumAdapter.getItem(info.localPosition);
            if (album != null) {
                // a tap on the album shown goes back to the whole gallery
                setAlbum(TextUtils.equals(album.albumName, albumName) ? null : album.albumName);
            }
        });
        albumList.setAdapter(new GroupRecyclerViewAdapter(TAG, Collections.singletonList(albumAdapter)));
        // Diffs the current album array against the new one; the observer is tied to the view's
        // lifecycle, so it goes away with the view.
        getViewModel().getAlbums().observe(getViewLifecycleOwner(), albums -> albumAdapter.diffSetter.apply(
                new AlbumsDiff(albumAdapter.albums, albums)));

        viewPager = view.findViewById(R.id.photo_chooser_view_pager);
        tabLayout = view.findViewById(R.id.photo_chooser_tabs);
        // Pages live in the child fragment manager, which is what lets findPage search the child
        // fragments.
        pagesAdapter = new PagesAdapter(fm);
        viewPager.setAdapter(pagesAdapter);
        // One page on each side of the current one is kept alive.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        if (photoChooserClient != null && photoChooserClient.getContentPadding() > 0) {
            // Only the bottom padding is set, so the pages end above the host's bottom panel.
            viewPager.setPadding(0, 0, 0, photoChooserClient.getContentPadding());
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // the pager starts on its first page
            public int selected = 0;

            @Override
            public void onPageSelected(int position) {
                if (UtilsCommon.isDead(PhotoChooserPagerFragment.this)) return;
                // Any running selection ends, since its owner may be the page being left.
                finishActionMode(null);
                // The previous page comes from the position the listener tracks itself, because
                // the pager only reports the new one.
                Fragment previous = findPage(selected);
                if (previous instanceof MainTabsFragment.OnPageSelectedListener) {
                    ((MainTabsFragment.OnPageSelectedListener) previous).onPageUnselected();
                }
                selected = position;
                Fragment current = findPage(position);
                if (current instanceof MainTabsFragment.OnPageSelectedListener) {
                    ((MainTabsFragment.OnPageSelectedListener) current).onPageSelected();
                }
                // The album button is only shown on the gallery tab, and each tab change closes
                // the album list.
                albumButton.setVisibility(TAB_GALLERY.equals(tabs.get(position)) ? View.VISIBLE : View.GONE);
                setAlbumListVisible(false);
                AnalyticsEvent.tabClick(getContext(), tabs.get(position), template == null ? null : template.legacyId, null, null);
            }
        });
        if (savedInstanceState == null && template != null && template.isIWSTabDefault()) {
            // Only on a first start; the listener is already in place, so this jump also runs its
            // page-selected steps.
            viewPager.setCurrentItem(tabs.indexOf(TAB_CELEBS), false);
        }
        // Also set here for the first page, for which no selection event comes.
        albumButton.setVisibility(TAB_GALLERY.equals(tabs.get(viewPager.getCurrentItem())) ? View.VISIBLE : View.GONE);

        // Permissions are only requested on a first start, so a recreated screen does not prompt
        // again; the client is still notified when they are granted.
        checkPermissions(savedInstanceState == null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_ALBUM, albumName);
    }

    public final PhotoChooserViewModel getViewModel() {
        // A new provider on each call still returns the same view model, scoped to this fragment
        // for its lifetime.
        return new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory
                .getInstance(requireActivity().getApplication())).get(PhotoChooserViewModel.class);
    }

    public double getSessionId() {
        // Without a client the default session id is used.
        return photoChooserClient != null ? photoChooserClient.getSessionId() : BaseEvent.DEFAULT_SESSION_ID;
    }

    public final Fragment findPage(int position) {
        // Returns null for an out-of-range position or before the view exists.
        if (viewPager == null || position < 0 || position >= tabs.size()) return null;
        // FragmentStatePagerAdapter keeps the instantiated pages in the child fragment manager.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            // Other children, such as the multi list, have no page argument and are passed over; a
            // page the adapter has not made yet gives null.
            if (fragment != null && fragment.getArguments() != null
                    && TextUtils.equals(fragment.getArguments().getString(EXTRA_PAGE), tabs.get(position))) {
                return fragment;
            }
        }
        return null;
    }

    public Fragment getCurrentFragment() {
        return viewPager == null ? null : findPage(viewPager.getCurrentItem());
    }

    public PhotoChooser getPhotoChooser() {
        Fragment fragment = getCurrentFragment();
        return fragment instanceof PhotoChooser ? (PhotoChooser) fragment : null;
    }

    public PhotoMultiListFragment getMultiListFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.new_photo_chooser_multi_content);
        return fragment instanceof PhotoMultiListFragment ? (PhotoMultiListFragment) fragment : null;
    }

    /**
     * Face mode: the gallery page shows the photos with faces under the recent ones.
     */
    public boolean isFaceMode() {
        return template != null && template.faceDetection;
    }

    // region album list

    public final void setAlbumListVisible(boolean visible) {
        if (albumList != null) {
            albumList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the album's photos on the gallery page; a null name goes back to the whole gallery.
     */
    public final void setAlbum(String name) {
        setAlbumListVisible(false);
        // Choosing the album already shown only closes the list.
        if (TextUtils.equals(albumName, name)) return;
        albumName = name;
        albumButton.setText(name == null ? getString(R.string.photo_chooser_recent_gallery)
                : AlbumPicker.getLocalizedAlbumName(requireContext(), name));
        // notifyDataSetChanged makes the pager ask getItemPosition. For example, from null to an
        // album name, the Recent page returns POSITION_NONE, and getItem then builds an album
        // page.
        pagesAdapter.notifyDataSetChanged();
    }

    /**
     * Albums count as the same item when their names match and as unchanged when equals holds; a
     * null array counts as empty.
     */
    public static class AlbumsDiff extends ExtDiffCallback<AlbumData[]> {

        public AlbumsDiff(AlbumData[] oldData, AlbumData[] newData) {
            super(oldData, newData);
        }

        @Override
        public int getOldListSize() {
            return oldData == null ? 0 : oldData.length;
        }

        @Override
        public int getNewListSize() {
            return newData == null ? 0 : newData.length;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return TextUtils.equals(oldData[oldItemPosition].albumName, newData[newItemPosition].albumName);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldData[oldItemPosition].equals(newData[newItemPosition]);
        }
    }

    // endregion

    // region pages

    public class PagesAdapter extends FragmentStatePagerAdapter {

        public PagesAdapter(FragmentManager fm) {
            // With this behavior, pages learn whether they are visible through setUserVisibleHint,
            // not through a lifecycle cap.
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Every tab other than gallery or faces becomes a web page that gets the tab name
            // under web_tab_iws, so one class serves both web and celebs.
            String tab = tabs.get(position);
            Fragment fragment;
            switch (tab) {
                case TAB_GALLERY:
                    fragment = albumName == null ? PhotoChooserImageFragment.newRecentInstance()
                            : PhotoChooserImageFragment.newAlbumInstance(albumName);
                    break;
                case TAB_FACES:
                    fragment = PhotoChooserImageFragment.newFaceInstance();
                    break;
                default:
                    fragment = new PhotoChooserWebFragment();
                    fragment.setArguments(new Bundle());
                    fragment.getArguments().putParcelable(TemplateModel.EXTRA, template);
                    fragment.getArguments().putString("web_tab_iws", tab);
                    break;
            }
            // The tab name is stored so findPage can later find this page.
            fragment.getArguments().putString(EXTRA_PAGE, tab);
            return fragment;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // The gallery page is made again when the album changes.
            if (object instanceof PhotoChooserImageFragment) {
                PhotoChooserImageFragment page = (PhotoChooserImageFragment) object;
                PhotoChooserImageFragment.Type type = page.getArguments().getParcelable(PhotoChooserImageFragment.Type.EXTRA);
                // && binds before ||. A Recent page while an album is set, or an Album page whose
                // name differs from albumName (including albumName back at null), is dropped and
                // rebuilt.
                if (type == PhotoChooserImageFragment.Type.Recent && albumName != null
                        || type == PhotoChooserImageFragment.Type.Album
                        && !TextUtils.equals(albumName, page.getArguments().getString("album_name"))) {
                    return PagerAdapter.POSITION_NONE;
                }
            }
            // All other pages keep their place.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (tabs.get(position)) {
                case TAB_GALLERY:
                    return getString(R.string.photo_chooser_recent_gallery);
                case TAB_FACES:
                    return getString(R.string.photo_chooser_recent_gallery_face);
                case TAB_CELEBS:
                    return getString(R.string.photo_chooser_tab_celebs);
                default:
                    // The default case covers the web tab.
                    return getString(R.string.photo_chooser_recent_web);
            }
        }
    }

    // endregion

    // region permissions

    /**
     * Storage permissions: tells the client when they are there, asks for them when request is
     * set. Returns true when granted.
     */
    public boolean checkPermissions(boolean request) {
        Context context = getContext();
        if (context == null) return false;
        // The client is notified on every call that finds the permissions granted, not only on the
        // first.
        if (PermissionHelper.hasStoragePermissions(context)) {
            if (photoChooserClient != null) {
                photoChooserClient.onPermissionsGranted();
            }
            return true;
        }
        if (request) {
            requestPermissions(PermissionHelper.STORAGE_PERMISSIONS, REQUEST_STORAGE_PERMISSIONS);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (UtilsCommon.isDead(this)) return;
        // An empty result from a cancelled request counts as denied; otherwise every entry has to
        // be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) return;
        if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
            // The gallery data is reloaded before the client hears that storage can be read.
            refreshGallery();
            if (photoChooserClient != null) {
                photoChooserClient.onPermissionsGranted();
            }
        } else if (requestCode == REQUEST_CAMERA_PERMISSIONS) {
            // After a grant, the camera is opened again, and openCamera again gives the host the
            // first chance.
            openCamera();
        }
    }

    /**
     * Queries the gallery again, e.g. once it may be read.
     */
    public final void refreshGallery() {
        PhotoChooserViewModel model = getViewModel();
        // Only the data already loaded is refreshed; the album and face data are null when they
        // were never loaded.
        for (PhotoChooserViewModel.AlbumImagesLiveData data : model.albumImages.values()) {
            data.refresh();
        }
        if (model.albums != null) {
            model.albums.refresh();
        }
        if (model.facesLiveData != null) {
            model.facesLiveData.refresh();
        }
    }

    // endregion

    // region camera

    /**
     * The host's own camera when it takes the click, otherwise the system camera.
     */
    public void openCamera() {
        if (UtilsCommon.isDead(this)) return;
        Activity activity = requireActivity();
        // A host that takes the click opens its own camera, and no permission check is made here.
        if (activity instanceof OnCameraClickProcessor && ((OnCameraClickProcessor) activity).processCameraClick()) {
            return;
        }
        // When the camera permission is granted, onRequestPermissionsResult calls this method
        // again.
        if (!PermissionHelper.hasCameraPermissions(activity)) {
            requestPermissions(PermissionHelper.CAMERA_PERMISSIONS, REQUEST_CAMERA_PERMISSIONS);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Throwable e) {
            Log.w(TAG, "openCamera", e);
            Utils.showToast(activity, R.string.error_can_not_open_camera, ToastType.ERROR);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result of this request that carries data is used.
        if (requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK || data == null
                || UtilsCommon.isDead(this)) {
            return;
        }
        Uri uri = data.getData();
        // The picture is read from the data extra as a bitmap.
        Bitmap bitmap = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        if (uri == null && bitmap != null) {
            // Without an output uri the camera app returns its picture as a bitmap: it is kept
            // as a file in the cache folder.
            File file = new File(Utils.getCacheDir(requireContext()), "camera_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                // The picture is saved as JPEG at quality 95.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                uri = Uri.fromFile(file);
            } catch (Throwable e) {
                // When writing fails, uri stays null and the error toast below is shown.
                Log.e(TAG, "camera picture", e);
            }
        }
        if (uri == null) {
            Utils.showToast(requireContext(), R.string.error_io_could_not_open_photo, ToastType.ERROR);
            return;
        }
        // A camera picture is passed on with no image view, at position 0, and with no query or
        // celebrity.
        openPhotos(Collections.singletonList(uri), null, "camera", 0, null, null);
    }

    // endregion

    // region choosing

    /**
     * Called on a tap on a photo, before it is opened: ends the selection and closes the album
     * list.
     */
    public void onPhotoChosen() {
        setAlbumListVisible(false);
        finishActionMode(null);
    }

    public void openPhotos(List<Uri> uris, ImageView view, String source, int position, String query, String celebrityJson) {
        // An empty list, or a fragment that is already dead, does nothing.
        if (UtilsCommon.isDead(this) || UtilsCommon.isEmpty(uris)) return;
        String tab = getCurrentTab();
        ArrayList<CropNRotateModel> models = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            // Web and celebs uris are recorded by uri in CacheAndUpload.webSourceTabs together
            // with their tab.
            if (source != null && (TAB_WEB.equals(source) || TAB_CELEBS.equals(source))) {
                CacheAndUpload.webSourceTabs.put(uri, source);
            }
            // The media store size is looked up for each uri; it is null for uris from other
            // sources.
            models.add(new CropNRotateModel(new ImageUriPair(new SizedImageUri(uri, getGallerySize(uri)), null, null, celebrityJson)));
        }
        // Without a source, the current tab is used.
        choose(models, view, source != null ? source : tab, position, query, celebrityJson);
    }

    /**
     * The size the media store keeps for a gallery photo, so crop knows it from the first pick;
     * null for other sources.
     */
    public final Size getGallerySize(Uri uri) {
        // Only uris from the MediaStore authority are queried; any other uri gives null with no
        // query.
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) return null;
        try (Cursor cursor = requireContext().getContentResolver().query(uri, new String[]{
                MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT}, null, null, null)) {
            // Both width and height have to be positive, so a row that stores 0 gives null;
            // try-with-resources closes the cursor.
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0 && cursor.getInt(1) > 0
                    ? new Size(cursor.getInt(0), cursor.getInt(1)) : null;
        }
    }

    public void openRecent(String sourceUri, Size originalSize, String cacheFile, String remoteUri, Size uploadSize,
                           String tab, ImageView view, int position, String celebrity) {
        // A recent photo without a source uri is ignored.
        if (UtilsCommon.isDead(this) || TextUtils.isEmpty(sourceUri)) return;
        // The cache file and the remote copy are optional; an empty string leaves each one out.
        Uri cache = TextUtils.isEmpty(cacheFile) ? null : Utils.parseUri(cacheFile);
        SizedImageUri remote = TextUtils.isEmpty(remoteUri) ? null : new SizedImageUri(Utils.parseUri(remoteUri), uploadSize);
        ImageUriPair pair = new ImageUriPair(new SizedImageUri(Utils.parseUri(sourceUri), originalSize), cache, remote, celebrity);
        ArrayList<CropNRotateModel> models = new ArrayList<>(1);
        models.add(new CropNRotateModel(pair));
        // Without a tab, the source is recent.
        choose(models, view, tab != null ? tab : "recent", position, null, celebrity);
    }

    public final String getCurrentTab() {
        // Before the view exists, the gallery tab is assumed.
        return viewPager == null ? TAB_GALLERY : tabs.get(viewPager.getCurrentItem());
    }

    /**
     * A multi-photo template puts the photos into the free slots of the multi list; otherwise they
     * go to the client, and their upload starts in the background.
     */
    public final void choose(List<CropNRotateModel> models, ImageView view, String source, int position,
                             String extra1, String extra2) {
        // A client that has the chooser disabled gets nothing.
        if (photoChooserClient != null && !photoChooserClient.isPhotoChooserEnabled()) return;
        Context context = requireContext();
        PhotoMultiListFragment listFragment = getMultiListFragment();
        // With a multi list, photos fill free slots until the list is full; the rest are dropped,
        // and neither the client nor the upload is called here.
        if (listFragment != null && listFragment.adapter != null) {
            for (CropNRotateModel model : models) {
                if (!listFragment.canSelectMore(true)) break;
                addToMultiList(listFragment, model, source, position, extra1, extra2);
            }
            return;
        }

        if (photoChooserClient != null) {
            photoChooserClient.onPhotoChosen(models, source, view, position, extra1, extra2, null);
        }
        // The background upload starts only when the device is online and a template is set.
        if (UtilsCommon.isOnline(context) && template != null) {
            ArrayList<ImageUriPair> pairs = new ArrayList<>(models.size());
            for (CropNRotateModel model : models) {
                pairs.add(model.uriPair);
            }
            CacheAndUpload.startUpload(context, getSessionId(), pairs, false,
                    AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.getProcessingType(context, template)),
                    AnalyticsEvent.ProcessingStage.UploadBg_1);
        }
    }

    public final void addToMultiList(PhotoMultiListFragment listFragment, CropNRotateModel model, String source,
                                     int position, String extra1, String extra2) {
        // Takes the first empty slot: for items [a, null, null] that is slot 1, and when no slot
        // is empty the photo is skipped.
        int slot = listFragment.adapter.items.indexOf(null);
        if (slot < 0) return;
        listFragment.adapter.items.set(slot, model);
        // selectedCount is kept in step with the filled slots, because isReady compares it with
        // maxCount.
        listFragment.adapter.selectedCount++;
        listFragment.adapter.notifyItemChanged(slot);
        String localId = model.uriPair.getLocalIdentifier(requireContext());
        // The selection event is held back under the photo's local id, together with the tab it
        // was chosen on.
        listFragment.mPendingPhotoSelectedEvents.put(localId, new PhotoMultiListFragment.PendingPhotoSelectedEvent(
                source, null, position, getCurrentTab(), extra1, extra2));
        listFragment.scrollToSelection();
        listFragment.notifyPagerIfReady();
        updateNextButton(listFragment);
    }

    /**
     * True when every slot of the multi list has a photo.
     */
    public boolean isReady() {
        PhotoMultiListFragment listFragment = getMultiListFragment();
        // Ready once the filled count reaches maxCount, for example 3 of 3; without a multi list
        // it is never ready.
        return listFragment != null && listFragment.adapter != null
                && listFragment.adapter.selectedCount >= listFragment.adapter.maxCount;
    }

    public void onReady() {
        updateNextButton(getMultiListFragment());
    }

    public final void updateNextButton(PhotoMultiListFragment listFragment) {
        // Does nothing without a list or before its next button exists.
        if (listFragment == null || listFragment.nextFab == null) return;
        if (isReady()) {
            listFragment.nextFab.show();
        } else {
            listFragment.nextFab.hide();
        }
    }

    /**
     * The checked items of a page or of the multi list were all unchecked.
     */
    public void onSelectionCleared() {
        finishActionMode(null);
        updateNextButton(getMultiListFragment());
    }

    // endregion

    // region selection (action mode)

    /**
     * Starts the selection mode for the checked items of a page or of the multi list; its delete
     * action removes them.
     */
    public void startActionMode(final Fragment owner) {
        if (UtilsCommon.isDead(this)) return;
        // The owner is updated even while a mode is running, so a new owner takes over the running
        // mode.
        actionModeOwner = owner;
        // At most one mode runs at a time.
        if (actionMode != null) return;
        Activity activity = getActivity();
        // Without an AppCompatActivity no mode starts, and actionMode stays null.
        if (!(activity instanceof AppCompatActivity)) return;
        actionMode = ((AppCompatActivity) activity).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.stckr_delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false leaves the menu as onCreateActionMode built it.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.delete || UtilsCommon.isDead(PhotoChooserPagerFragment.this)) {
                    return false;
                }
                // Deletes the items of the owner at the time of the click; mode.finish then leads
                // to onDestroyActionMode, which clears the selection.
                deleteSelected(actionModeOwner);
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // actionMode is cleared first, so a finishActionMode reached during clearSelection
                // finds no mode and does nothing.
                actionMode = null;
                Fragment owner = actionModeOwner;
                actionModeOwner = null;
                clearSelection(owner);
            }
        });
    }

    public void finishActionMode(Fragment owner) {
        // A null owner ends any mode; any other owner only ends a mode it owns.
        if (actionMode != null && (owner == null || owner == actionModeOwner)) {
            actionMode.finish();
        }
    }

    public void setActionModeCount(int count) {
        if (actionMode != null) {
            // The mode's title shows the count of checked items.
            actionMode.setTitle(Integer.toString(count));
        }
    }

    public final void clearSelection(Fragment owner) {
        if (owner instanceof PhotoChooser) {
            ((PhotoChooser) owner).clearSelection();
        } else if (owner instanceof PhotoMultiListFragment) {
            PhotoMultiListFragment listFragment = (PhotoMultiListFragment) owner;
            if (listFragment.adapter != null) {
                listFragment.adapter.multiChoiceController.clearSelection(listFragment.recyclerView);
            }
        }
    }

    public final void deleteSelected(Fragment owner) {
        if (owner instanceof PhotoChooser) {
            // removes the checked recent photos
            ((PhotoChooser) owner).selectPhoto(null);
        } else if (owner instanceof PhotoMultiListFragment) {
            PhotoMultiListFragment listFragment = (PhotoMultiListFragment) owner;
            if (listFragment.adapter == null) return;
            // Works on a copy of the checked positions, which are cleared after the loop.
            List<Integer> checked = new ArrayList<>(listFragment.adapter.multiChoiceController.checkedPositions);
            for (Integer position : checked) {
                CropNRotateModel item = listFragment.adapter.getItem(position);
                // Locked, result and fixed items stay; only the others become empty slots and
                // lower the count.
                if (item != null && !item.isLockedOrResult() && !item.isFixed()) {
                    listFragment.adapter.items.set(position, null);
                    listFragment.adapter.selectedCount--;
                }
            }
            listFragment.adapter.multiChoiceController.checkedPositions.clear();
            // The whole list is redrawn, and the next button is updated to match the new count.
            listFragment.adapter.notifyDataSetChanged();
            updateNextButton(listFragment);
        }
    }

    // endregion

    /**
     * Back closes the album list or ends the selection first.
     */
    public boolean handleBackPressed() {
        if (UtilsCommon.isDead(this)) return false;
        // Back closes the album list before it ends a selection; false leaves back to the host.
        if (albumList != null && albumList.getVisibility() == View.VISIBLE) {
            setAlbumListVisible(false);
            return true;
        }
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }
}
