/*
 * Builds a 64 dp square thumbnail with a cache badge drawn over it, from either a local image file
 * or an image URL. Each constructor installs a long-click handler that reports the removed file or
 * URL to an optional RemoveListener and then detaches the view from its parent. The file variant
 * also deletes the file. Which RemoveListener overload fires depends on which constructor built
 * the view.
 */
package com.raltetec.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.raltetec.app.R;

import java.io.File;

public class CacheThumbnailView extends FrameLayout {
   private File file;
   private String url;
   private RemoveListener removeListener;

   /**
    * Only one overload is called per view: the File one for views built from a file, the String
    * one for views built from a URL.
    */
   public interface RemoveListener {
      void onRemoved(File file);
      void onRemoved(String url);
   }

   public CacheThumbnailView(Context context, final File file) {
      super(context);
      this.file = file;

      // Create and add thumbnail image view
      ImageView thumbnail = new ImageView(context);
      // The 64 dp size is converted to pixels once and reused for the decode target and for both
      // child layout sizes.
      int dpSize = AppUtils.dpToPx(context, 64);
      thumbnail.setImageBitmap(BitmapUtils.decodeSampledBitmap(file, dpSize, dpSize));
      thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

      // Add cache badge over the thumbnail view
      ImageView cacheBadge = new ImageView(context);
      cacheBadge.setImageResource(R.drawable.img_cache);

      addView(thumbnail, new FrameLayout.LayoutParams(dpSize, dpSize));
      // The badge gets the same size and is added after the thumbnail, so the frame draws it on
      // top.
      addView(cacheBadge, new FrameLayout.LayoutParams(dpSize, dpSize));

      setOnLongClickListener(new OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Removal listener
            if (removeListener != null) {
               // The listener runs before the delete below, so it is handed a file that still
               // exists on disk.
               removeListener.onRemoved(file);
            }

            // Delete file and remove the view from parent
            file.delete();
            if (getParent() instanceof ViewGroup) {
               ((ViewGroup) getParent()).removeView(v);
            }
            return true;
         }
      });
   }


   public CacheThumbnailView(Context context, String url) {
      super(context);
      this.url = url;

      // Thumbnail
      ImageView thumbnail = new ImageView(context);
      int dpSize = AppUtils.dpToPx(context, 64);
      thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

      // Add "cache" badge over the thumbnail view
      ImageView cacheBadge = new ImageView(context);
      cacheBadge.setImageResource(R.drawable.img_cache);

      addView(thumbnail, new FrameLayout.LayoutParams(dpSize, dpSize));
      addView(cacheBadge, new FrameLayout.LayoutParams(dpSize, dpSize));

      setOnLongClickListener(new OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Removal listener
            if (removeListener != null) {
               // Views built from a URL have no file, so only the view is removed here and nothing
               // is deleted.
               removeListener.onRemoved(url);
            }

            // Remove the view from parent
            if (getParent() instanceof ViewGroup) {
               ((ViewGroup) getParent()).removeView(v);
            }
            return true;
         }
      });

      // Loading image into thumbnail
      Picasso.get().load(url + "?size=" + dpSize) // request the image at thumbnail size
          .into(thumbnail);
   }

   /**
    * Both long-click handlers read this field at click time, so it can be set any time after
    * construction; while it is null no one is notified.
    */
   public void setOnRemove(RemoveListener listener) {
      removeListener = listener;
   }
}
