/*
 * Backs a grid of local image files: each cell decodes the file path at its position into an
 * ARGB_8888 bitmap and shows it, reusing recycled cells through ThumbnailViewHolder. The cell
 * count is passed in separately from the path array.
 */
package app.camera.vr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talremex.asta360.R;

public class ThumbnailAdapter extends BaseAdapter{

    public Context context;
    public LayoutInflater inflater = null;
    public String[] imagePaths;
    public int count;

    public ThumbnailAdapter(Context mainActivity, String[] menu_image, int numberOfStore){
        context = mainActivity;
        imagePaths = menu_image;
        // count drives getCount and must not exceed imagePaths.length, since getView indexes the
        // array by position.
        count = numberOfStore;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the path at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_objvr_grid, null);
            holder = new ThumbnailViewHolder();

            // bind the view ids
            holder.imageView = (ImageView) convertView.findViewById(R.id.objvr_grid_item_image);

            convertView.setTag(holder);
        } else {
            holder = (ThumbnailViewHolder) convertView.getTag();
        }

        int image_position = position;
        String picPath = imagePaths[image_position];

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decoded on every call, including for recycled cells; decodeFile returns null for a
        // missing or unreadable file, which leaves the cell without an image.
        Bitmap image = BitmapFactory.decodeFile(picPath, options);

        holder.imageView.setImageBitmap(image);

        return convertView;
    }

    public class ThumbnailViewHolder{
        public ImageView imageView;   //image

    }


}
