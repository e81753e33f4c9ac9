/*
 * Shows a swipeable full-screen gallery of the image list given by the caller, starting at the
 * given position. Each page the ViewPager instantiates queues an ImageLoadTask on a TaskQueue, and
 * the task's callback fills the page once its bitmap or GIF path is ready. The navbar title
 * follows the selected page, and the overflow menu shares, opens, deletes or starts a slideshow
 * from the current image. A deletion runs on an executor, removes the item from the shared files
 * list and forces the pager to rebuild its pages. On dismiss, queued loads are cancelled and the
 * listener learns whether any file was deleted.
 */
package com.alrinex.fileexplorer.filereaders.photo;

import core.shared.files.FileMetadata;
import core.shared.files.ProtocolType;
import core.shared.files.R;
import core.shared.files.ServerInfo;
import core.shared.files.provider.OperationResult;
import core.shared.files.provider.ProviderFactory;
import core.shared.files.provider.StorageProvider;
import core.shared.files.util.MainThread;
import core.shared.util.CommonUtils;
import core.shared.util.TaskQueue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alrinex.fileexplorer.filereaders.BaseReaderFragment;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoGalleryFragment extends BaseReaderFragment {
    /**
     * The largest side, in pixels, that images are decoded to; load tasks read it, so it must be
     * set before the adapter creates any page.
     */
    int maxDimension;
    /**
     * Page load tasks are queued here, and onDismiss calls its cancel.
     */
    private TaskQueue imageLoader = new TaskQueue();
    private PhotoPagerAdapter pagerAdapter;
    /**
     * True only during the notifyDataSetChanged call after a deletion, making getItemPosition
     * return POSITION_NONE so every page is rebuilt; at all other times existing pages are kept.
     */
    private boolean updatingPages;
    /**
     * Runs delete requests off the main thread; their results come back through MainThread.post.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Set once any delete succeeds and reported to the listener on dismiss.
     */
    private boolean fileDeleted;
    /**
     * Index of the page in view; page selection and the slideshow result update it, and delete,
     * slideshow and the title read it.
     */
    private int currentPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.navigation_bar_color));
            window.setStatusBarColor(getResources().getColor(R.color.navigation_bar_color));
            // Lay the content out behind the system bars.
            View decorView = getDialog().getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        return inflater.inflate(R.layout.photo_gallery_fragment, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Queued page loads are cancelled before the listener is told; the listener receives no
        // file, only whether a deletion happened.
        imageLoader.cancel();

        if (listener != null) {
            listener.onResult(null, fileDeleted);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Computed before the adapter is set below, because instantiateItem starts load tasks that
        // read it.
        maxDimension = computeMaxDimension();

        currentPosition = position;

        // The file list is not part of the saved state, so without a list, for example after
        // recreation, the gallery closes at once.
        if (files == null) {
            dismiss();
            return;
        }

        ImageButton backButton = getView().findViewById(R.id.reader_navbar_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton moreButton = getView().findViewById(R.id.reader_navbar_more_button);
        moreButton.setColorFilter(getResources().getColor(android.R.color.white));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(getActivity(), view);

                // setForceShowIcon exists only from API 29, so on older devices the menu shows
                // without forced icons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    popup.setForceShowIcon(true);
                }

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.photo_option_menu, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String path = null;
                        HackyViewPager pager = getView().findViewById(R.id.photo_gallery_viewpager);
                        // Share and open use the pager's current item, while delete and slideshow
                        // use currentPosition; onPageSelected keeps the two in step.
                        int position = pager.getCurrentItem();

                        if (position < files.size()) {
                            FileMetadata fileMetadata = files.get(position);
                            // Local files are used in place; for every other protocol the path of
                            // the local copy from ProviderFactory.getLocalFile is handed on.
                            if (ProtocolType.ProtocolTypeLocal.equals(serverInfo.getProtocolType())) {
                                path = fileMetadata.getPath();
                            } else {
                                path = ProviderFactory.getLocalFile(fileMetadata, serverInfo).getPath();
                            }
                        }

                        if (item.getItemId() == R.id.photo_menu_share) {
                            if (path != null) {
                                shareFile(path, getMimeType(path));
                            }
                        } else if (item.getItemId() == R.id.photo_menu_open_in) {
                            if (path != null) {
                                openFile(path, getMimeType(path));
                            }
                        } else if (item.getItemId() == R.id.photo_menu_delete) {
                            confirmDelete(files.get(currentPosition));
                        } else if (item.getItemId() == R.id.photo_menu_slideshow) {
                            FileMetadata selected = files.get(currentPosition);

                            SlideshowFragment fragment = new SlideshowFragment();
                            fragment.setServerInfo(serverInfo);
                            fragment.setSelectedFile(selected);
                            fragment.setFiles(files);
                            fragment.setPosition(currentPosition);
                            // The slideshow reports the image it ended on, and the gallery scrolls
                            // smoothly to that image's index in the shared list.
                            fragment.setListener2(new ResultListener() {
                                @Override
                                public void onResult(FileMetadata fileMetadata, Boolean fileDeleted) {
                                    if (fileMetadata != null) {
                                        currentPosition = files.indexOf(fileMetadata);
                                        ViewPager pager = getView().findViewById(R.id.photo_gallery_viewpager);
                                        pager.setCurrentItem(currentPosition, true);
                                    }
                                }
                            });
                            fragment.show(getFragmentManager(), SlideshowFragment.class.getSimpleName());
                        }

                        return true;
                    }
                });

                popup.show();
            }
        });

        pagerAdapter = new PhotoPagerAdapter();
        ViewPager viewPager = getView().findViewById(R.id.photo_gallery_viewpager);

        viewPager.setAdapter(pagerAdapter);
        // The page listener is attached only after this call, so onPageSelected does not run for
        // the start page and the title is set directly below.
        viewPager.setCurrentItem(currentPosition);

        setNavbarTitle(files.get(currentPosition).getName());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                // The guard skips any index beyond the current list size.
                if (position < files.size()) {
                    currentPosition = position;
                    FileMetadata page = files.get(position);
                    setNavbarTitle(page.getName());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }
        });
    }

    /**
     * Takes the longer screen side, enlarges it by 30% and caps it at 3500. For example, 1080x2400
     * gives 2400 * 1.30 = 3120, while 1440x3200 gives 4160, which is capped to 3500.
     */
    private int computeMaxDimension() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int lcdWidth = displaymetrics.widthPixels;
        int lcdHeight = displaymetrics.heightPixels;
        int maxDimension = 0;

        if (lcdHeight > lcdWidth) {
            maxDimension = lcdHeight;
        } else {
            maxDimension = lcdWidth;
        }
        // The cast truncates the fraction, e.g. 1.30 * 1001 = 1301.3 becomes 1301.
        maxDimension = (int) (1.30 * maxDimension);

        if (maxDimension > 3500) {
            maxDimension = 3500;
        }
        return maxDimension;
    }

    private void confirmDelete(final FileMetadata file) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm)
                .setMessage(R.string.file_delete_confirmation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFile(file);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                })
                .create().show();
    }

    /**
     * Shows the first page progress indicator in the view hierarchy, deletes through a provider
     * built from serverInfo on the executor, and then returns to the main thread to update the
     * list.
     */
    private void deleteFile(final FileMetadata file) {
        ProgressBar loadingIndicator = getView().findViewById(R.id.photo_page_progress);
        loadingIndicator.setVisibility(View.VISIBLE);

        Runnable deleteRunnable = new Runnable() {
            @Override
            public void run() {
                StorageProvider fileProvider = ProviderFactory.createProvider(
                        getActivity(),
                        serverInfo,
                        null);

                ArrayList<FileMetadata> list = new ArrayList<>();
                list.add(file);

                OperationResult result = fileProvider.delete(list);

                MainThread.post(new MainThread.Task() {
                    @Override
                    public void run() {
                        // The gallery may have closed while the delete ran; without a view there
                        // is nothing to update.
                        if (getView() == null) {
                            return;
                        }
                        ProgressBar loadingIndicator = getView().findViewById(R.id.photo_page_progress);
                        loadingIndicator.setVisibility(View.GONE);

                        if (result.success) {
                            fileDeleted = true;

                            // With more than one image, the deleted one is removed from the shared
                            // list and the pages are rebuilt; deleting the only remaining image
                            // closes the gallery instead, and onDismiss still reports fileDeleted.
                            if (files.size() > 1) {
                                files.remove(file);
                                // The flag is set only around this one refresh so that
                                // getItemPosition discards every page just this once.
                                updatingPages = true;
                                pagerAdapter.notifyDataSetChanged();
                                updatingPages = false;
                                // currentPosition is unchanged, so it now points at the image that
                                // followed the deleted one; if the deleted image was last, the
                                // index is past the end and the title is left as it was.
                                if (currentPosition < files.size()) {
                                    setNavbarTitle(files.get(currentPosition).getName());
                                }
                            } else {
                                dismiss();
                            }
                        }
                    }
                });
            }
        };

        executor.submit(deleteRunnable);
    }

    // Returns the path of the screen image
    final String getScreenPath(FileMetadata fileMetadata) {
        String extension = FilenameUtils.getExtension(fileMetadata.getName());
        // For example, /pics/cat.jpg becomes /pics/cat.jpg_screen.jpg next to the source file; a
        // name with no extension ends in "_screen.".
        return fileMetadata.getPath() + "_screen." + extension;
    }

    ServerInfo getServerInfo() {
        return serverInfo;
    }

    private String getMimeType(String path) {
        String result = CommonUtils.getMimeType(path);
        if (result == null) {
            result = "image/*";
        }
        return result;
    }

    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Marking the page invalid makes a load still in flight for it drop its result; the
            // bounds check covers calls made after the list has shrunk.
            if (position < files.size()) {
                FileMetadata page = files.get(position);
                // Flag page as invalid
                page.setInvalid(true);
            }
            container.removeView((View) view);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return files == null ? 0 : files.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return updatingPages ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            FileMetadata page = files.get(position);
            // Clears any invalid flag left by an earlier destroyItem, so a page swiped back into
            // range loads again.
            page.setInvalid(false);

            View view = getActivity().getLayoutInflater().inflate(R.layout.photo_page, container, false);

            PhotoView photoView = view.findViewById(R.id.photo_page_pv);

            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    toggleSystemBars();
                }
            });

            ProgressBar loadingIndicator = view.findViewById(R.id.photo_page_progress);
            loadingIndicator.setVisibility(View.VISIBLE);

            container.addView(view);

            loadImage(view, page);

            return view;
        }

        private void loadImage(View view, FileMetadata page) {
            ImageLoadTask task = new ImageLoadTask(PhotoGalleryFragment.this, page, view);
            // The load is queued rather than run here, and its result reaches the page through
            // ImageLoadCallback via MainThread.post; the spinner shown above stays until then.
            imageLoader.execute(task);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

    }

}
