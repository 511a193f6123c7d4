/*
 * Supplies ViewPager pages. Each page inflates the given layout and fills its imgView, either from
 * a URL list through ImageLoader or from drawable resource IDs. urls takes precedence over
 * drawableIds in both getCount and instantiateItem when it is set.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import image.ImageLoader;

import kh.ipay.mobile.R;

public class ImagePagerAdapter extends PagerAdapter {
    private List<String> urls;
    private int[] drawableIds;
    private Context context;
    private int layoutId;

    public ImagePagerAdapter(int[] resId, Context context, int layoutId)
    {
        this.drawableIds = resId;
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount()
    {
        // The page count follows the same source that instantiateItem draws from, so positions
        // always index a valid entry.
        if(urls != null) {
            return urls.size();
        }
        else {
            return drawableIds.length;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myImageLayout = inflater.inflate(layoutId, null);
        ImageView myImage = (ImageView) myImageLayout.findViewById(R.id.imgView);

        if(urls != null) {
            ImageLoader.with(context).load(urls.get(position)).into(myImage);
        }
        else {
            if(drawableIds != null) {
                myImage.setImageDrawable(context.getResources().getDrawable(drawableIds[position]));
            }
        }
        ((ViewPager) container).addView(myImageLayout, 0);
        return myImageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
