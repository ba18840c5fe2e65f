/*
 * Backs a photo viewer where each page shows one sub-photo of a Photo, loaded at full screen width
 * and height. Outside full-screen mode, a caption bar over the photo shows the album title and a
 * "current/total" page counter. Tapping the bar shows or hides a text block with the photo's name
 * and description, flipping the arrow icon to match.
 */
package com.belrimex.yznews.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrimex.yznews.constant.MyConfig;
import com.belrimex.yznews.data.Photo;
import com.belrimex.yznews.data.SubPhoto;
import com.belrimex.yznews.datadispose.imageDispose;
import com.belrimex.yznews.main.R;

public class PhotoListAdapter extends BaseAdapter {

    Context context;
    Photo photo;
    /**
     * Chosen once at construction; in full-screen mode every page hides its caption bar.
     */
    boolean isFullScreen;
    String title;
    /**
     * The expanded state of the caption last tapped; a tap toggles the tapped row's own caption.
     */
    boolean isshowContent=false;
    public PhotoListAdapter(Context c, Photo photo, String title, boolean isFullScreen) {
        this.context = c;
        this.photo = photo;
        this.isFullScreen = isFullScreen;
        this.title = title;
    }

    @Override
    public int getCount() {
        return photo.getPhotoList().size();
    }

    @Override
    public SubPhoto getItem(int position) {
        return photo.getPhotoList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.photolist_grid_row, null);
        }

        ImageView imageView = (ImageView) convertView
                .findViewById(R.id.photolist_gridView_image);
        // The URL is stored as the view's tag before imageDispose.loadDrawable is called with the
        // same URL.
        imageView.setTag(getItem(position).getUrl());
        imageDispose.loadDrawable(getItem(position).getUrl(), imageView, R.drawable.defalut_img_big, MyConfig.screenUtils.getWidth(), MyConfig.screenUtils.getHeight(), 1, 1);

        final LinearLayout title_layout = (LinearLayout) convertView.findViewById(R.id.photolist_gridView__title_layout);
        TextView tv_title = (TextView) convertView.findViewById(R.id.photolist_gridView_title);
        TextView tv_page = (TextView) convertView.findViewById(R.id.photolist_gridView_title_page);
        final ImageView tv_arrow = (ImageView) convertView.findViewById(R.id.photolist_gridView_title_arrow);
        final TextView tv_content = (TextView) convertView.findViewById(R.id.photolist_gridView_content);
        title_layout.setFocusable(false);
        title_layout.setClickable(true);
        title_layout.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // The new state is derived from the tapped row's own text block, so each page
                // toggles independently; since getView never resets that visibility, a recycled
                // view keeps the expanded state of the page it showed before.
                isshowContent=tv_content.getVisibility() != View.VISIBLE;
                if(isshowContent){
                	tv_content.setVisibility(View.VISIBLE);
                	tv_arrow.setBackgroundResource(R.drawable.checkbox_3);
                	
                }else{
                	tv_content.setVisibility(View.GONE);
                	tv_arrow.setBackgroundResource(R.drawable.checkbox_4);
                }
            }
        });

        if (!isFullScreen) {
            title_layout.setVisibility(View.VISIBLE);
            // The album title gets two spaces on each side: before HTML parsing on the left, after
            // it on the right.
            tv_title.setText(Html.fromHtml("  " + title) + "  ");
            // Name and description are joined by an HTML line break, so they render on separate
            // lines.
            tv_content.setText(Html.fromHtml("  " + getItem(position).getName() + "<br />" + getItem(position).getDesc()));
            // The counter is one-based; the first of five photos reads 1/5.
            tv_page.setText(Html.fromHtml((position + 1) + "/" + photo.getPhotoList().size()));
        } else {
            // INVISIBLE rather than GONE keeps the bar's space in the layout while hiding it.
            title_layout.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
}
