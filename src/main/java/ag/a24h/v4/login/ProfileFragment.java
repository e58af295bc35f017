/*
 * Shows the account's profiles as a horizontal list with an extra "add" entry at the end, and
 * turns clicks, long presses and keys into profile actions. On the first load, Profiles.list feeds
 * onLoad, which builds the adapter; later calls to load() only swap the adapter's data. Both paths
 * go through selectProfile, which may start the application at once for the profile saved under
 * lastProfileId. A click activates a profile or asks for a new one, while a long press opens a
 * menu to activate, rename or delete, and rename and delete reload the list. currentProfiles is
 * set by the long press and is later used by onActivityResult to place a camera thumbnail.
 */
package ag.a24h.v4.login;

import ag.a24h.Login2Activity;
import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.BaseFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.v4.holders.ProfileHolders;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.views.JViewHolder;
import ag.common.widget.ListHorizontal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public class ProfileFragment extends BaseFragment implements Profiles.LoadProfiles, ApiViewAdapter.OnLongClickListener {
    /**
     * Preference key read by selectProfile; the int stored under it is the id of a profile to
     * activate as soon as the list arrives.
     */
    public static String lastProfileId = "LastProfileID";
    protected ListHorizontal mProfileList;
    protected ApiViewAdapter mProfileListAdapter;
    /**
     * Profile last chosen by a long press; onActivityResult looks up its row by this id, so it
     * stays null until changeProfile has run.
     */
    protected Profiles currentProfiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_login_profile, container, false);
        init();

        mProfileList = mMainView.findViewById(R.id.profileList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mProfileList.setLayoutManager(mLayoutManager);
        return mMainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreFocus();
    }

    /**
     * The rows may not be laid out yet when onResume runs, so each failure to find or focus the
     * row at position 0 reschedules this method after 100 ms, with no limit on the number of
     * retries.
     */
    protected void restoreFocus() {
        JViewHolder jv = (JViewHolder) mProfileList.findViewHolderForAdapterPosition(0);
        if (jv == null || !jv.itemView.requestFocus())
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreFocus();
                }
            }, 100);
    }

    /**
     * First load: the result arrives in this fragment's onLoad, which creates the adapter.
     */
    public void loadMain() {
        Profiles.list(this);
    }

    /**
     * Reload path. Once an adapter exists, the fresh list plus the add entry replaces its data
     * instead of building a new adapter; before the first onLoad, it falls back to loadMain.
     */
    public void load() {
        if (mProfileListAdapter == null) loadMain();
        else {
            Profiles.list(new Profiles.LoadProfiles() {
                @Override
                public void onLoad(Profiles[] objects) {
                    // Going through selectProfile again means a reload can also start the
                    // application if the saved profile id matches.
                    Profiles[] list = selectProfile(objects);
                    mProfileListAdapter.setDataSet(list);
                    mProfileListAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int code, Message error) {
                    ProfileFragment.this.onError(code, error);
                }
            });
        }
    }

    @Override
    protected void onEvent(String action, long code, Intent data) {
        // Only "loadAvatar" is handled, by a toast showing the action name itself; every other
        // action is ignored.
        switch (action) {
            case "loadAvatar":
                Toast.makeText(getActivity(), action, Toast.LENGTH_SHORT).show();
                break;
            default:
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only key-down is considered, so the matching key-up of Back falls through unhandled and
        // returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.GlobalVars().isBack(event)) {
                // Back is consumed and asks for confirmation. Every button restores the activity's
                // view, and only the negative button finishes the activity.
                WinTools.confirm3(getActivity(), getResources().getString(R.string.exit_title), getResources().getString(R.string.exit_message),
                        "да", "нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((EventsActivity) getActivity()).restoreView();
                                if (which == DialogInterface.BUTTON_NEGATIVE)
                                    getActivity().finish();
                            }
                        });
                res = true;
            }
        }
        return res;
    }

    /**
     * The host must be a Login2Activity, or this cast throws.
     */
    @Override
    public void onError(int code, Message error) {
        ((Login2Activity) getActivity()).showError(error);
    }


    /**
     * Returns a copy of objects one slot longer, with a synthetic "add" entry (id "0", profile id
     * 0) last. For example, 2 profiles give a 3-entry array whose index 2 is the add entry. An
     * empty input still yields one entry, which onLoad relies on when it reads list[0].
     */
    public Profiles[] selectProfile(Profiles[] objects) {
        Profiles[] list = new Profiles[objects.length + 1];
        int z = 0;
        for (Profiles itm : objects) {
            list[z++] = itm;
        }
        Profiles itm = new Profiles();
        itm.id = "0";
        itm.name = getResources().getString(R.string.profile_add);
        itm.profile = new Profiles.Profile();
        itm.profile.id = 0;
        itm.profile.name = getResources().getString(R.string.profile_add);

        list[z++] = itm;

        // A stored value of 0 means nothing was saved. Otherwise each entry whose id equals it
        // becomes Profiles.current and raises startApplication; the loop does not stop at the
        // first match, and this runs on every load, including after rename or delete.
        int lastProfile = GlobalVar.GlobalVars().getPrefInt(lastProfileId, 0);
        if (lastProfile != 0) {
            for (JObject item : list)
                if (item.getId() == lastProfile) {
                    Profiles.current = (Profiles) item;
                    action("startApplication", 0);
                }
        }

        return list;
    }

    @Override
    public void onLoad(Profiles[] objects) {
        Profiles[] list = selectProfile(objects);

        // list[0] always exists here because selectProfile appends the add entry; the adapter
        // built here is kept and reused by load().
        mProfileListAdapter = new ApiViewAdapter<Profiles>(list, new ApiViewAdapter.onSelectItem() {
            @Override
            public void select(View v, JObject select, FocusType bClick) {
                // A click acts only on a non-null view that is already selected, or when
                // updateFocus() returns false; other focus types are ignored.
                if (v != null && (v.isSelected() || !mProfileListAdapter.updateFocus()) && bClick == FocusType.click) {
                    Log.i(TAG, "FocusType.click");
                    // The add entry is recognised by its id string "0", not by its position in the
                    // list.
                    if (((Profiles) select).id.equals("0")) {
                        action("addNewProfile", 0);
                    } else {
                        // Captured as final so the callback can set it as current once setProfile
                        // reports success.
                        final Profiles current = (Profiles) select;
                        ((Profiles) select).setProfile(new Profiles.LoadProfile() {
                            @Override
                            public void onLoad(Profiles profile) {
                                Profiles.current = current;
                                action("startApplication", 0);
                            }

                            @Override
                            public void onError(int code, Message error) {
                            }
                        });
                    }
                }
            }
        }, ProfileHolders.class, (int) list[0].getId(), true);
        mProfileList.setAdapter(mProfileListAdapter);
        // Long presses go to onLongClick, which opens the per-profile menu.
        mProfileListAdapter.setOnLongClickListener(this);
        // The main container becomes visible only once the adapter is in place.
        mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onLongClick(JViewHolder v) {
        Profiles profiles = (Profiles) v.data();
        // The "add" entry has no context menu; the long press is consumed, so its release does not click.
        if (profiles.id.equals("0")) return true;
        changeProfile(profiles);
        return true;
    }

    protected void changeProfile(final Profiles profiles) {
        Log.i(TAG, "changeProfile");
        // Stored before the menu opens so that onActivityResult can find this profile's row later.
        currentProfiles = profiles;
        String[] strList = getResources().getStringArray(R.array.profile);
        Name[] namesList = Name.fromStrings(strList);
        WinTools.select(getResources().getString(R.string.profile, profiles.name), namesList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Login2Activity) getActivity()).restoreView();
                // which is the index into R.array.profile: 0 activates, 1 renames and 2 deletes;
                // any other index does nothing beyond restoring the view.
                switch (which) {
                    case 0:
                        // Unlike a plain click, a failed activation here is reported through the
                        // host's showError.
                        profiles.setProfile(new Profiles.LoadProfile() {
                            @Override
                            public void onLoad(Profiles profile) {
                                Profiles.current = profiles;
                                action("startApplication", 0);
                            }

                            @Override
                            public void onError(int code, Message error) {
                                ((Login2Activity) getActivity()).showError(error);
                            }
                        });
                        break;
                    case 1:
                        // The dialog is prefilled with the current name. After changeName
                        // succeeds, the list reloads through load(), which keeps the existing
                        // adapter.
                        WinTools.inputString(getResources().getString(R.string.profile_edit_name), profiles.name, new WinTools.InputString() {
                            @Override
                            public void onEnter(String name) {
                                ((Login2Activity) getActivity()).restoreView();
                                profiles.changeName(name, new Profiles.LoadProfile() {
                                    @Override
                                    public void onLoad(Profiles profile) {
                                        load();
                                    }

                                    @Override
                                    public void onError(int code, Message error) {
                                        ProfileFragment.this.onError(code, error);
                                    }
                                });
                            }
                        });
                        break;
                    case 2:
                        // A successful delete reloads the list; a failure is ignored and leaves
                        // the row in place.
                        profiles.delete(new Profiles.LoadProfile() {
                            @Override
                            public void onLoad(Profiles profile) {
                                load();
                            }

                            @Override
                            public void onError(int code, Message error) {
                            }
                        });
                        break;
                }

            }

        });
    }

    int TAKE_PHOTO_CODE = 2;

    /**
     * Launches the camera capture intent with request code 3; if no activity can handle it, a web
     * link is opened in a viewer instead.
     */
    protected void createPhoto() {
        // Проверить наличие Камеры.
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, 3);
        } catch (ActivityNotFoundException anfe) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://market.android.com/details?id=ACTION_IMAGE_CAPTURE"));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result is treated as a camera thumbnail in
        // the "data" extra. currentProfiles must have been set by a long press first.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // The camera's result bitmap is read from the "data" extra; this throws if data or
                // its extras are null.
                Bitmap mphoto = (Bitmap) data.getExtras().get("data");
                JViewHolder jv = (JViewHolder) mProfileList.findViewHolderForItemId(currentProfiles.getId());
                // If the row for currentProfiles is not currently bound, the bitmap is discarded;
                // otherwise it is only set on that row's image view.
                if (jv != null) {
                    ((ImageView) jv.itemView.findViewById(R.id.igView)).setImageBitmap(mphoto);
                }

        }
    }
}
