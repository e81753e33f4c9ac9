/*
 * Shows a list of file entries as a swipeable full-screen image pager inside a dialog, with share,
 * open, delete and slideshow actions in a popup menu. When a page is created, it queues an
 * ImageLoadTask. The task decodes a downscaled PNG kept beside the entry's cache path, or builds
 * one, copying remote files into the cache when the provider allows it. It then hands the bitmap
 * or GIF path back through TaskRunner to fill the page. The FileEntry hidden flag, set as pages
 * are created and destroyed, lets queued or finished loads skip pages that are gone.
 */
package app.gallery;

import app.files.FileUtils2;
import app.files.TaskRunner;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.MenuIds2;
import app.model2.ProtocolType;
import app.model2.StringIds;
import app.model2.ViewIds;

import app.ui.FileActionDialog;

import app.util.BitmapLoader;
import app.util.MediaTypes;
import app.util.SerialExecutor;

import org.apache.commons.io.FilenameUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryFragment extends FileActionDialog {
	/**
	 * Set once a deletion succeeds and passed to the listener in onDismiss, so the caller knows
	 * the list changed.
	 */
	private boolean resultChanged;
	/**
	 * True only during the notifyDataSetChanged call after a deletion. It makes getItemPosition
	 * return POSITION_NONE, so every live page is destroyed and rebuilt against the shortened
	 * list.
	 */
	private boolean refreshPending;
	/**
	 * Upper bound in pixels for both decode dimensions, computed in onViewCreated before the
	 * adapter creates any page.
	 */
	private int maxSize;
	/**
	 * Index of the selected page. It starts at scrollPosition and follows onPageSelected and
	 * slideshow results, and the delete and slideshow menu actions read it.
	 */
	private int currentIndex;
	private GalleryPagerAdapter pagerAdapter;
	/**
	 * Queue for ImageLoadTask runs; onDismiss cancels whatever is still pending here.
	 */
	private SerialExecutor pendingTasks = new SerialExecutor();
	/**
	 * Runs delete requests off the calling thread; a cached pool creates threads on demand.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	private String resolveMimeType(final String filePath) {
		String mime = MediaTypes.getMimeType(filePath);
		// Falls back to a generic image type when the path gives no MIME type, so share and open
		// always receive one.
		if (mime == null) {
			mime = "image/*";
		}
		return mime;
	}

	private String buildScreenshotName(final FileEntry fileEntry) {
		// Keeps the original extension, so an entry at /x/photo.jpg gives /x/photo.jpg_screen.jpg.
		final String ext = FilenameUtils.getExtension(fileEntry.getName());
		return fileEntry.getNormalizedPath() + "_screen" + "." + ext;
	}

	private int computeMaxSize() {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int width = displayMetrics.widthPixels;
		final int height = displayMetrics.heightPixels;
		// Takes the larger side. On a 1080 x 2400 display, width is not greater, so primary is
		// 2400 and max is 3120. A 3200-pixel side gives 4160, which is capped at 3500.
		final boolean portrait = (width > height);
		final int primary = portrait ? width : height;
		int max = (int) (1.3 * primary);
		max = (max > 3500 ? 3500 : max);
		return max;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// requireContext throws IllegalStateException when the fragment is not attached, so no
		// view is inflated while detached.
		requireContext();

		// Lays content out behind the system bars in immersive mode. This is skipped when there is
		// no dialog or no window yet.
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}

		final View view = inflater.inflate(LayoutIds2.galleryFragment, container, false);

		return view;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Queued image loads are cancelled before reporting; the listener then gets a null entry
		// and whether anything was deleted.
		pendingTasks.cancelAll();
		if (listener != null) {
			listener.onResult(null, resultChanged);
		}
	}

	private void showDeleteDialog(final FileEntry fileEntry) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
					.setTitle(StringIds.deleteTitle)
					.setMessage(StringIds.deleteMessage)
					.setPositiveButton(StringIds.deleteConfirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button acts; the negative button just closes the
							// dialog.
							deleteItem(fileEntry);
						}
					})
					.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void deleteItem(final FileEntry fileEntry) {
		((ProgressBar) getView().findViewById(ViewIds.loadingProgress)).setVisibility(View.VISIBLE);
		// The spinner shown above is hidden again in onDone, whatever the result.
		Runnable taskRunnable = new Runnable() {
			@Override
			public void run() {
				// delete file
				final FileSystem fileProvider = FileSystemFactory
						.createProvider(getActivity(), server, null);
				final List<FileEntry> list = new ArrayList<>();
				list.add(fileEntry);
				// Runs the provider call for this one entry on the executor thread; only
				// result.success is used afterwards.
				final OperationResult result = fileProvider.getInfoList(list);
				TaskRunner.executeSimple(new TaskRunner.Listener() {
					@Override
					public void onDone() {
						// The fragment's view may be gone by the time the work finishes, so
						// nothing is touched then.
						if (getView() == null) {
							return;
						}
						((ProgressBar) getView().findViewById(ViewIds.loadingProgress)).setVisibility(View.GONE);
						if (result.success) {
							resultChanged = true;
							// With more than one entry, the item is removed and the pager rebuilt.
							// Removing the last one closes the gallery instead of leaving an empty
							// pager.
							if (contents.size() > 1) {
								contents.remove(fileEntry);
								// The flag must be up only while notifyDataSetChanged runs,
								// because ViewPager asks getItemPosition for each live page during
								// that call.
								refreshPending = true;
								pagerAdapter.notifyDataSetChanged();
								refreshPending = false;
							} else {
								dismiss();
							}
						}
					}
				});
			}
		};
		executor.submit(taskRunnable);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Context ctx = requireContext();
		// maxSize must be set before the adapter is attached, because newly created pages queue
		// loads that read it.
		maxSize = computeMaxSize();
		currentIndex = this.scrollPosition;

		// Without contents there is nothing to page through, so the dialog closes before any
		// listener or adapter is set up.
		if (contents == null) {
			dismiss();
			return;
		}

		((ImageButton) view.findViewById(ViewIds.closeButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		final ImageButton optionsBtn = view.findViewById(ViewIds.optionsButton);
		optionsBtn.setColorFilter(ctx.getColor(android.R.color.white));

		optionsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PopupMenu popup = new PopupMenu(getActivity(), v);
				if (Build.VERSION.SDK_INT >= 29){
					popup.setForceShowIcon(true);
				}
				popup.getMenuInflater().inflate(MenuIds2.galleryMenu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Share and open use the pager's live current item. The bounds check
						// leaves path null when the list has shrunk, and those actions then do
						// nothing.
						final int currentItem = ((HackyViewPager) view.findViewById(ViewIds.galleryPager))
								.getCurrentItem();
						String path = null;
						if (currentItem < contents.size()) {
							final FileEntry fileEntry = (FileEntry) contents.get(currentItem);
							// Local files are used in place; for other protocols the path is the
							// cache copy that ImageLoadTask fills.
							if (ProtocolType.ProtocolTypeLocal.equals(server.getProtocolType())) {
								path = fileEntry.getNormalizedPath();
							} else {
								final FileEntry targetEntry = FileSystemFactory.toCachePath(
												fileEntry, server);
								path = targetEntry.getNormalizedPath();
							}
						}
						if (item.getItemId() == ViewIds.menuShare) { // share
							if (path != null) {
								final String mimeType = resolveMimeType(path);
								shareFile(path, mimeType);
							}
						} else if (item.getItemId() == ViewIds.menuOpen) { // open
							if (path != null) {
								final String mimeType = resolveMimeType(path);
								openFile(path, mimeType);
							}
						} else if (item.getItemId() == ViewIds.menuDelete) { // delete
							// Delete and slideshow use currentIndex, which onPageSelected keeps in
							// step with the pager.
							showDeleteDialog((FileEntry) contents.get(currentIndex));
						} else if (item.getItemId() == ViewIds.menuSlideshow) { // slideshow
							final FileEntry fileEntry = (FileEntry) contents.get(currentIndex);
							final SlideshowFragment slideshowFragment = new SlideshowFragment();
							slideshowFragment.setServer(server);
							slideshowFragment.setMetadata(fileEntry);
							slideshowFragment.setContents(contents);
							slideshowFragment.setScrollPosition(currentIndex);
							// When the slideshow reports an entry, the gallery scrolls smoothly to
							// that entry's position.
							slideshowFragment.setListener2(new OnResultListener() {
								@Override
								public void onResult(final FileEntry fileEntry, final Boolean changed) {
									if (fileEntry != null) {
										currentIndex = contents.indexOf(fileEntry);
										((HackyViewPager) view.findViewById(ViewIds.galleryPager))
												.setCurrentItem(currentIndex, true);
									}
								}
							});
							slideshowFragment.show(getFragmentManager(), "SlideshowFragment");
						}
						// Every item returns true, so each click counts as handled.
						return true;
					}
				});
				popup.show();
			}
		});

		pagerAdapter = new GalleryPagerAdapter();

		final ViewPager viewpager = (HackyViewPager) view.findViewById(ViewIds.galleryPager);
		viewpager.setAdapter(pagerAdapter);
		// This is set before the page listener is attached, so the listener does not fire for the
		// starting page; its title is set by hand below.
		viewpager.setCurrentItem(currentIndex);

		final FileEntry fileEntry = (FileEntry) contents.get(currentIndex);
		setTitleText(fileEntry.getName());

		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Guards against a position past the list end after a deletion.
				if (position < contents.size()) {
					currentIndex = position;
					final FileEntry fileEntry2 = (FileEntry) contents.get(position);
					setTitleText(fileEntry2.getName());
				}
			}
		});
	}

	/**
	 * Each page object is the inflated layout view itself, so isViewFromObject compares by
	 * identity.
	 */
	class GalleryPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return (view == object);
		}

		@Override
		public int getCount() {
			if (contents == null) {
				return 0;
			}
			return contents.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_UNCHANGED keeps existing pages during ordinary refreshes; only the deletion
			// pass asks for a rebuild.
			if (refreshPending) {
				return POSITION_NONE;
			}
			return POSITION_UNCHANGED;
		}

		@Override
		public View instantiateItem(final ViewGroup container, final int position) {
			final FileEntry item = (FileEntry) contents.get(position);
			// Marks the entry visible so its queued load runs and delivers; destroyItem clears the
			// flag again.
			item.setHidden(false);

			final LayoutInflater inflater = getActivity().getLayoutInflater();

			final View layout = inflater.inflate(LayoutIds2.galleryPageItem, container, false);

			final PhotoView imageView = (PhotoView) layout.findViewById(ViewIds.galleryPhoto);
			final PhotoViewAttacher.OnViewTapListener listener = new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(final View view, final float x, final float y) {
					toggleControls();
				}
			};

			imageView.setOnViewTapListener(listener);

			final ProgressBar progressBar = (ProgressBar) layout.findViewById(ViewIds.loadingProgress);
			progressBar.setVisibility(View.VISIBLE);

			// The page is added before its load is queued, and its spinner stays visible until the
			// load's completion callback hides it.
			container.addView(layout);

			loadImageAsync(layout, item);

			return layout;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			// After a deletion the position can be past the end of the shortened list, so the
			// entry is flagged only when it still exists. The view is removed either way.
			if (position < contents.size()) {
				final FileEntry item = (FileEntry) contents.get(position);
				item.setHidden(true);
			}
			container.removeView((View) object);
		}

		private void loadImageAsync(final View view, final FileEntry item) {
			final ImageLoadTask task = new ImageLoadTask(this, item, view);

			pendingTasks.execute(task);
		}

		/**
		 * Carries the page view and its entry across the queue until the load runs.
		 */
		class ImageLoadTask implements Runnable {
			final GalleryPagerAdapter adapter;
			final FileEntry item;
			final View view;

			ImageLoadTask(final GalleryPagerAdapter adapter, final FileEntry item, final View view) {
				this.adapter = adapter;
				this.item = item;
				this.view = view;
			}

			@Override
			public void run() {
				// Skips pages destroyed before the task reached the front of the queue.
				if (item.isHidden()) {
					return;
				}

				String path = null;
				Bitmap bitmap = null;
				// The screenshot path sits beside the entry's cache path for every protocol, so a
				// page seen before is decoded straight from that file.
				final FileEntry targetEntry = FileSystemFactory.toCachePath(item, server);
				final String screenPath = buildScreenshotName(targetEntry);
				final File screenFile = new File(screenPath);
				if (!screenFile.exists()) {
					if (ProtocolType.ProtocolTypeLocal.equals(server.getProtocolType())
							|| ProtocolType.ProtocolTypeMediaStore.equals(server.getProtocolType())) {
						if (MediaTypes.isGif(item.getName())) {
							path = item.getNormalizedPath();
						} else {
							final BitmapLoader bitmapLoader = new BitmapLoader(
									item.getNormalizedPath(), maxSize, maxSize, 0);
							bitmap = bitmapLoader.decode();
							if (bitmap != null) {
								bitmapLoader.saveToPng(screenPath);
							}
						}
					} else {
						final FileSystem fileProvider = FileSystemFactory.createProvider(getActivity(),
								server, null);
						// copy file to temp
						boolean isSuccess = true;
						// isSuccess starts true, so when the provider cannot move the entry, no
						// copy happens and decoding uses whatever is at the cache path. The exists
						// check below then yields no bitmap if nothing is there.
						if (fileProvider.canMove(item, targetEntry)) {
							final OperationResult result = fileProvider.copyFile(item, targetEntry, null);
							isSuccess = result.success;
						}
						if (isSuccess) {
							if (MediaTypes.isGif(item.getName())) {
								path = targetEntry.getNormalizedPath();
							} else {
								final File cacheFile = new File(targetEntry.getNormalizedPath());
								if (cacheFile.exists()) {
									final BitmapLoader bitmapLoader = new BitmapLoader(
											targetEntry.getNormalizedPath(), maxSize, maxSize, 0);
									bitmap = bitmapLoader.decode();
									if (bitmap != null) {
										bitmapLoader.saveToPng(screenPath);
									}
								}
							}
						}
					}
				} else {
					bitmap = FileUtils2.decodeBitmapFile(screenPath);
				}

				final String gifPath = path;
				final Bitmap image = bitmap;
				// The result goes back through TaskRunner, and the page is left alone if it was
				// destroyed meanwhile.
				TaskRunner.executeSimple(new TaskRunner.Listener() {
					@Override
					public void onDone() {
						if (view != null && !item.isHidden()) {
							final PhotoView photoView = (PhotoView) view.findViewById(ViewIds.galleryPhoto);
							final GifImageView gifView = (GifImageView) view.findViewById(ViewIds.galleryGif);

							// GIFs show in the GifImageView and everything else in the PhotoView,
							// so the two views are toggled per item; a GifDrawable failure is only
							// logged.
							if (MediaTypes.isGif(item.getName())) {
								photoView.setVisibility(View.GONE);
								gifView.setVisibility(View.VISIBLE);
								try {
									gifView.setImageDrawable(new GifDrawable(gifPath));
								} catch (IOException e) {
									MediaTypes.logException(e);
								}
							} else {
								photoView.setVisibility(View.VISIBLE);
								gifView.setVisibility(View.GONE);

								if (image != null) {
									photoView.setImageBitmap(image);
								} else {
									photoView.setImageResource(DrawableIds.imageLoadError);
									if (getActivity() != null) {
										Toast.makeText(getActivity(), StringIds.imageLoadFailed, Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
							final ProgressBar progressBar = (ProgressBar) view.findViewById(ViewIds.loadingProgress);
							progressBar.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}
}
