/*
 * Shows one profile as a round avatar with its name. draw accepts either a Profiles.Profile or a
 * Profiles wrapper, from which it takes the inner profile and gives it the wrapper's name. A
 * profile with id 0 shows the local add drawable instead of loading an icon URL, and focus
 * thickens the avatar border, raises its opacity and brightens the name.
 */
package ag.a24h.v4.holders;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileHolders extends JViewHolder
{
    public static final String TAG = ProfileHolders.class.getSimpleName();
    protected static int r = R.layout.holder_v4_profile;

    public Profiles.Profile obj;

    public ProfileHolders(View newItemView) {
        super(newItemView);
    }

    public ProfileHolders(ViewGroup parent, ApiViewAdapter own) {
        this(parent == null ? null
                : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_v4_profile, parent, false));
        adapter = own;
    }

    @Override
    public void focus(boolean focus) {
        TextView tName = itemView.findViewById(R.id.name);
        CircleImageView imageView = itemView.findViewById(R.id.igView);
        if( focus ) {
            // A focused avatar gets a 2-unit border, scaled for the screen, which is removed when
            // focus leaves.
            imageView.setBorderWidth(GlobalVar.scaleVal(2));
            imageView.setAlpha(1.0f);
            tName.setTextColor(Color.parseColor("#eeeeee"));
        }
        else {
            imageView.setBorderWidth(GlobalVar.scaleVal(0));
            imageView.setAlpha(0.5f);
            tName.setTextColor(Color.parseColor("#606060"));
        }
    }


    @Override
    public void draw(JObject aObj) {
        super.draw(aObj);

        // Any object that is not a Profile is cast to Profiles, so other types throw
        // ClassCastException.
        if( aObj instanceof Profiles.Profile) {
            obj = (Profiles.Profile) aObj;
            obj.name = ((Profiles.Profile) aObj).name;
        } else {
            obj = ((Profiles) aObj).profile;
            // The wrapper's name is written onto the inner profile object, changing that object as
            // well as what is shown.
            obj.name = ((Profiles)aObj).name;
        }

        ImageView imageView = itemView.findViewById(R.id.igView);

        // профиль с id 0 - кнопка добавления
        if( obj.id == 0)
            imageView.setImageResource(R.drawable.add);
        else {
            String sImg = obj.icon;
            // The icon URL is loaded and its cached copy kept for 60000 ms.
            UrlImageViewHelper.setUrlDrawable(imageView, sImg, null, 60000);
        }

        TextView tName =  itemView.findViewById(R.id.name);
        tName.setText(obj.name);
    }
}
