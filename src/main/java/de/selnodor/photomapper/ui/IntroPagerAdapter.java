/*
 * Supplies the pages of the first-start introduction to a ViewPager, one per Page constant in
 * declaration order. instantiateItem inflates the page's layout into the container, wires its
 * buttons, and returns the view itself as the page key. isViewFromObject matches that key by
 * identity, and destroyItem removes the view again. Only the privacy page gets a button, which
 * opens the privacy information link and shows a toast if no app can open it.
 */
package de.selnodor.photomapper.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.selnodor.photomapper.R;

public class IntroPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    private Context context;

    /**
     * The order of the constants is the order of the pages, because positions index into values().
     */
    public enum Page {
        WELCOME(R.layout.dialog_first_start_page1),
        USAGE(R.layout.dialog_first_start_page2),
        PRIVACY(R.layout.dialog_first_start_page3),
        ;
        private int layoutRes;

        Page(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }
    }

    public IntroPagerAdapter(Context context) {
        this.context = context;
    }

    private void setupPage(Page page, View view) {
        switch (page) {
            case PRIVACY:
                view.findViewById(R.id.first_start_button_privacy_info).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(v.getContext(), v.getContext().getString(R.string.url_privacy_information));
                    }
                });
                break;
        }
    }

    private void openLink(Context context, String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_link_type_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getCount() {
        return Page.values().length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Position must lie between 0 and getCount() minus one; for example position 2 yields
        // PRIVACY.
        Page page = Page.values()[position];

        View itemView = LayoutInflater.from(context).inflate(page.getLayoutRes(), container, false);
        setupPage(page, itemView);
        container.addView(itemView);

        return itemView;
    }

    /* Destroys the old View */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
