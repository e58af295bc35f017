package ag.a24h.v4.login.fragment;

import ag.a24h.api.Profiles;
import ag.a24h.common.BaseFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * Photo screen of a profile: shows the profile's avatar. The profile travels in the arguments.
 */
public class PhotoFragment extends BaseFragment {
    public static final String ARG_PROFILE = "profile";

    public static PhotoFragment newInstance(Profiles profile) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROFILE, profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mMainView = imageView;
        Profiles profile = getArguments() != null ? (Profiles) getArguments().getSerializable(ARG_PROFILE) : null;
        if (profile != null && profile.icon != null && !profile.icon.isEmpty())
            UrlImageViewHelper.setUrlDrawable(imageView, profile.icon, null, 60000);
        return mMainView;
    }
}
