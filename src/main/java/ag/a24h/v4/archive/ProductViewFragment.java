/*
 * Shows the detail screen of one catalog item, loaded by id either as a Program (mode 0) or as a
 * Video (any other mode), and fills the name, year and country line, age badge, ratings,
 * description button, favorite icon and a list fragment from whichever loader callback arrives.
 * For a Program, a scheduler thread posts a message every 10 ms to monitorHandler. Each tick
 * advances nLastPoss in showImage and redraws ProgressImageLine, whose onDraw fills one segment
 * per program image. When the progress reaches a segment end, onDraw bumps drawImageIndex and
 * calls drawImage to show the next image, with a blurred copy as background. Events from
 * BaseFragment move focus and slide the season list, Back or Escape sends a hide action tagged
 * with own, and the scheduler is shut down on detach and destroy.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.Countrie;
import ag.a24h.common.BaseFragment;
import ag.common.tools.BlurBuilder;
import ag.common.tools.DownloadBitmapTask;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.widget.ListVertical;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements both loader callbacks so onCreateView can pass this to Program.one or Video.one;
 * mMode picks which one is called, so normally only one of nCurrentProduct and nCurrentVideo gets
 * filled by a load.
 */
public class ProductViewFragment extends BaseFragment
        implements Program.LoaderOne, Video.LoaderOne {
    public static final String TAG = ProductViewFragment.class.getSimpleName();

    /**
     * Suffix appended to "productHideDetail_" when Back or Escape is pressed. It is set only by
     * newInstance and is not kept in the arguments Bundle, so an instance rebuilt from its
     * arguments has it null.
     */
    public String own;

    protected TextView prodName;
    protected TextView prodInfo;
    protected TextView prodAge;
    protected TextView prodDescription;
    protected TextView prodActors;
    protected ImageView mMainImage;
    /**
     * Built in code, not taken from the layout, and added into the imageLine container; as an
     * inner view it reads this fragment's state directly when drawing.
     */
    protected ProgressImageLine mProgressLine;

    protected ImageView mImageFavoriteView;
    protected Program nCurrentProduct;
    protected Video nCurrentVideo;

    protected ImageView globalImage;
    protected ListVertical mProductList;

    /**
     * 0 loads the id as a Program, any other value as a Video; read from the arguments in
     * onCreate.
     */
    private int mMode;

    private static final String ARG_MODE = "ARG_MODE";
    private static final String ARG_PRODUCT_ID = "ARG_PRODUCT_ID";
    /**
     * Id to load; it is also sent with the hide action and compared with the value of
     * "showProductDetail".
     */
    private long product_id;

    @Override
    public void onLoad(Video obj) {
        // A load that returns after the fragment has left its activity has nothing to fill.
        if (!isAdded()) return;
        nCurrentVideo = obj;

        // The video image becomes the backdrop in globalImage at 1280 scaled units wide, and
        // mMainImage is hidden; for a Program the backdrop is instead a blurred copy made in
        // drawImage.
        String sImg = nCurrentVideo.getImage() + "?w=" + GlobalVar.scaleVal(1280) + "&resize=true";
        Log.i(TAG, "img:" + sImg);
        UrlImageViewHelper.setUrlDrawable(globalImage, sImg, null, 60000);
        mMainImage.setVisibility(View.GONE);

        // updateView sets the favorite icon before showSerials fills the text fields and the
        // season list.
        updateView();
        showSerials();
    }


    /**
     * The id and mode go into the arguments so onCreate can read them back; own is set on the
     * instance directly. A null product_id throws on unboxing in putLong.
     */
    public static ProductViewFragment newInstance( Long product_id, int nMode, String _own) {
        ProductViewFragment fragment = new ProductViewFragment();
        fragment.own = _own;
        Bundle args = new Bundle();
        args.putLong(ARG_PRODUCT_ID, product_id);
        args.putInt(ARG_MODE, nMode);
        fragment.setArguments(args);
        return fragment;
    }


    public ProductViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments product_id stays 0 and mMode stays 0, so the Program with id 0 is
        // requested.
        if (getArguments() != null) {
            product_id = getArguments().getLong(ARG_PRODUCT_ID);
            mMode=getArguments().getInt(ARG_MODE);
        }
    }

    public long getProductId ()
    {
        return product_id;
    }

    /**
     * Views are bound before the load starts because both onLoad callbacks write straight into
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_product, container, false);

        init();

        globalImage = (ImageView) mMainView.findViewById(R.id.globalImage);
        mMainImage = (ImageView) mMainView.findViewById(R.id.mainImage);

        prodName = (TextView) mMainView.findViewById(R.id.prodName);
        prodInfo = (TextView) mMainView.findViewById(R.id.prodInfo);
        prodAge = (TextView) mMainView.findViewById(R.id.prodAge);

        // The strip exists before any Program arrives; its onDraw returns early while
        // nCurrentProduct is null.
        mProgressLine = new ProgressImageLine(getActivity());
        ((ViewGroup) mMainView.findViewById(R.id.imageLine)).addView(mProgressLine);

        if (mMode==0)
            Program.one(product_id,this);
        else
            Video.one(product_id, this);

        // Sends "playNow" with value 0 through BaseFragment's action.
        mMainView.findViewById(R.id.playButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action("playNow", 0);
            }
        });

        mImageFavoriteView = (ImageView) mMainView.findViewById(R.id.favProduct);
        // Toggles the favorite on whichever item is loaded. Each callback replaces the held item
        // with the returned one so updateView reads its new favorite field; errors are ignored and
        // leave the icon as it was.
        mMainView.findViewById(R.id.favProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nCurrentProduct != null)
                    nCurrentProduct.toggleFavorite(new Program.LoaderOne() {
                        @Override
                        public void onLoad(Program obj) {
                            nCurrentProduct = obj;
                            updateView();
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message message) {

                        }
                    });

                if (nCurrentVideo != null)
                    nCurrentVideo.toggleFavorite(new Video.LoaderOne() {
                        @Override
                        public void onLoad(Video obj) {
                            nCurrentVideo = obj;
                            updateView();
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message message) {

                        }
                    });

            }
        });
        return mMainView;
    }

    /**
     * Load errors for both Program and Video are ignored: no field is filled and no tick scheduler
     * starts.
     */
    @Override
    public void onError(int code, ag.a24h.api.Message message) {

    }


    /**
     * A null favorite field shows fav_blur, any other value fav_del. The Video check runs after
     * the Program one, so if both were set the Video would decide the icon.
     */
    protected void updateView() {
        if (nCurrentProduct != null) {

            if (nCurrentProduct.favorite == null)
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
            else
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
        }

        if (nCurrentVideo != null) {

            if (nCurrentVideo.favorite == null)
                mImageFavoriteView.setImageResource(R.drawable.fav_blur);
            else
                mImageFavoriteView.setImageResource(R.drawable.fav_del);
        }


    }

    /**
     * Created on each Program load in onLoad, shut down in onDetach and onDestroy; Video screens
     * never start it.
     */
    ScheduledExecutorService myScheduledExecutorService;

    @Override
    public void onLoad(Program obj) {
        // A load that returns after the fragment has left its activity has nothing to fill.
        if (!isAdded()) return;

        nCurrentProduct = obj;

        updateView();

        // A new one-thread scheduler is made on every Program load, replacing the one of an
        // earlier load, which is shut down, and ticks every 10 ms; each tick is posted to
        // monitorHandler so showImage runs on the main thread and can invalidate the view.
        if (myScheduledExecutorService != null)
            myScheduledExecutorService.shutdown();
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);

        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                monitorHandler.sendMessage(monitorHandler.obtainMessage());
            }
        }, 0L, 10, TimeUnit.MILLISECONDS);

        // showImage and drawImage run once right away, so the strip and the first image appear
        // without waiting for a tick; with indexImage at -1 and drawImageIndex at 0, drawImage
        // picks image 0.
        showImage();
        drawImage();

        // A rating shows only when positive; zero or less hides its whole view.
        if (nCurrentProduct.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText("" + nCurrentProduct.ratingIMDB);
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);

        if (nCurrentProduct.ratingKinopoisk > 0) {

            ((TextView) mMainView.findViewById(R.id.kpVal)).setText("" + nCurrentProduct.ratingKinopoisk);
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // Описание
        String description = nCurrentProduct.shortDescription;
        // The full description wins over the short one. The button gets text only when one of them
        // is non-null; otherwise it keeps whatever text it had.
        if (nCurrentProduct.description != null)
            description = nCurrentProduct.description;


        if (description != null)
            ((Button) mMainView.findViewById(R.id.moreButtonProduct)).setText(description);

        // The handler recomputes the text from nCurrentProduct at click time, so a product
        // replaced by the favorite toggle is shown as it then is; with neither description nothing
        // opens.
        mMainView.findViewById(R.id.moreButtonProduct).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String description = nCurrentProduct.shortDescription;
                if (nCurrentProduct.description != null)
                    description = nCurrentProduct.description;

                if (description != null) {

                    WinTools.alert(nCurrentProduct.name, description,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
            }
        });

        // информация о продукте
        prodName.setText(nCurrentProduct.name);
        // Every part is added with a leading ", " and the first two characters are cut afterwards.
        // Example: year 2012 and countries A and B give ", 2012 г, A, B", shown as "2012 г, A, B";
        // with neither, prop stays empty.
        String prop = "";
        if (nCurrentProduct.year != null)
            prop += ", " + nCurrentProduct.year + " г";


        if (nCurrentProduct.countries != null)
            for (Countrie item : nCurrentProduct.countries) {
                prop += ", " + item.name;
            }

        if (prop.length() < 2) prop = "";
        else
            prop = prop.substring(2);

        prodInfo.setText(prop);
        // Shown as, for example, "16+" only when the age is above 0.
        if (nCurrentProduct.age > 0) {

            prodAge.setText("" + nCurrentProduct.age + "+");
            prodAge.setVisibility(View.VISIBLE);
        } else
            prodAge.setVisibility(View.GONE);


        // The Program's item list replaces whatever fills product_list, through the activity's
        // support fragment manager; commitAllowingStateLoss lets the swap go through after the
        // activity has saved its state. getActivity is non-null here because of the isAdded check.
        ProductItemFragment current = ProductItemFragment.newInstance(nCurrentProduct);

        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction fTrans = manager.beginTransaction();
        fTrans.replace(R.id.product_list, current);
        fTrans.commitAllowingStateLoss();

    }


    /**
     * Only moves focus to the play button; called for "showProductDetail" with a matching id.
     */
    protected void showProduct() {

        mMainView.findViewById(R.id.playButton).requestFocus();

    }

    /**
     * Sends "productHideDetail_" + own with this item's id; with own null the action name ends in
     * "null".
     */
    protected void productHide() {
        action("productHideDetail_" + own, product_id);
    }

    /**
     * Handles actions delivered by BaseFragment, after super has seen them.
     */
    @Override
    protected void onEvent(String action, final long value, Intent event) {
        super.onEvent(action, value, event);

        switch (action) {
            // Focuses play and, when the video has more than one season, slides product_list down:
            // margin = 290 - val with val ending at -180, so the top margin ends at 470 scaled
            // units. It reads nCurrentVideo, so it relies on a Video having been loaded.
            case "lostVideoList": {
                mMainView.findViewById(R.id.playButton).requestFocus();
                final LinearLayout product_list = (LinearLayout) mMainView.findViewById(R.id.product_list);
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) product_list.getLayoutParams();

                // 290 is the list's resting top margin in unscaled units, the same value
                // productListShow checks and returns to.
                final int tp = 290;

                if (nCurrentVideo.seasons().length > 1) {

                    final ValueAnimator valueAnimator = ValueAnimator.ofInt(-180);

                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int val = ((Integer) animation.getAnimatedValue()).intValue();
                            int margin = tp - val;
                            params.setMargins(0, GlobalVar.scaleVal(margin), 0, 0);

                            product_list.setLayoutParams(params);
                            Log.i(TAG, "lostVideoList onAnimationUpdate:" + margin);
                        }

                    });

                    valueAnimator.start();
                }

                break;
            }
            // Reverse slide: it returns at once if the list already sits at 290 scaled units;
            // otherwise margin = 470 - val with val ending at 180 brings it back to 290. Each
            // update hands the same params back through setLayoutParams so the layout is redone.
            case "productListShow": {


                final LinearLayout product_list = (LinearLayout) mMainView.findViewById(R.id.product_list);
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) product_list.getLayoutParams();


                if (params.topMargin == GlobalVar.scaleVal(290))
                    return;

                if (nCurrentVideo.seasons().length > 1) {

                    final ValueAnimator valueAnimator = ValueAnimator.ofInt(180);

                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int margin = 290+180;
                            int val = ((Integer) animation.getAnimatedValue()).intValue();
                            margin -= val;

                            params.setMargins(0, GlobalVar.scaleVal(margin), 0, 0);

                            Log.i(TAG, "productListShow onAnimationUpdate:" + margin);

                            product_list.setLayoutParams(params);

                        }

                    });

                    valueAnimator.start();
                }


                break;
            }

            // Only the fragment whose id matches the event value takes focus.
            case "showProductDetail":
                if (product_id == value)
                    showProduct();
                break;
            // If the play button cannot take focus yet, "showProduct" is sent again through action
            // every 100 ms with value + 1, until focus succeeds or value reaches 100; a start
            // value of 0 gives at most 100 retries, about 10 s.
            case "showProduct":
            case "showSearch":
            case "showFirstView":
                if (!mMainView.findViewById(R.id.playButton).requestFocus())
                    if (value < 100) new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            action("showProduct", value + 1);
                        }
                    }, 100);
                break;

        }
    }


    /**
     * Factor in onDraw's tm = nLenSek × cnt × 100, where 100 ticks of 10 ms make a second.
     */
    int nLenSek = 2;

    /**
     * Made with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment; each message from the scheduler thread becomes one showImage call
     * there.
     */
    Handler monitorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            showImage();

        }
    };


    /**
     * Strip of one segment per program image, filled in paintActive as progress passes. As an
     * inner class it reads the fragment's nCurrentProduct, nLastPoss and nLenSek, and it drives
     * image changes through drawImageIndex and drawImage.
     */
    public class ProgressImageLine extends View {
        Paint paintActive;
        Paint paint;
        Paint newGuide;
        Paint stroke;
        Path path;

        /**
         * Last progress length acted on, so one length triggers at most one image change even if
         * the view redraws several times at it.
         */
        protected long lastLength;

        /**
         * paint draws segments not yet reached; paintActive draws the segments and partial segment
         * already passed.
         */
        private void init() {
            paint = new Paint();
            paint.setColor(Color.parseColor("#77ebebeb"));
            paint.setStyle(Paint.Style.FILL);
            newGuide = new Paint();
            newGuide.setColor(Color.parseColor("#dd888888"));
            paintActive = new Paint();
            paintActive.setColor(Color.parseColor("#eeeeee"));
            paintActive.setStyle(Paint.Style.FILL);
            stroke = new Paint();
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(Color.parseColor("#eeeeee"));
        }

        public ProgressImageLine(Context context) {
            super(context);
            init();
        }

        public ProgressImageLine(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public ProgressImageLine(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (nCurrentProduct == null || nCurrentProduct.img.length == 0) return;

            // s is the left inset of every rectangle and h the bar height; rectangles run from y =
            // -1 to h + 2.
            int s = GlobalVar.scaleVal(10);
            int width = 380;
            // The strip spans 380 units split into cnt equal segments; with cnt = 4 each segment
            // is 95 units and the gap dx is about 95 / 10 = 9 units before scaling, never less
            // than 2 scaled units. A program without images draws no strip.
            int cnt = nCurrentProduct.img.length;
            int dx = GlobalVar.scaleVal(width / cnt / 10);
            if (dx < GlobalVar.scaleVal(2)) dx = GlobalVar.scaleVal(2);
            int dLine = width / cnt;

            // length is the progress along the 380-unit width, and tm ticks cover it all. Example:
            // 4 images give tm = 2 × 4 × 100 = 800, so at nLastPoss = 400, length = 400 × 380 /
            // 800 = 190, or 8 s for the whole width at the nominal tick spacing.
            int tm = nLenSek * cnt * 100;
            int length = nLastPoss * width / tm;


            long h = GlobalVar.scaleVal(4);
            // Segment i spans i × dLine to (i + 1) × dLine, scaled, minus the gap dx at its right
            // end.
            for (int i = 0; i < nCurrentProduct.img.length; i++) {
                long x1 = GlobalVar.scaleVal(i * dLine);
                long x2 = GlobalVar.scaleVal((i + 1) * dLine) - dx;

                // A segment whose end lies before length is drawn fully active; the rest are drawn
                // in paint.
                if (x2 < length) {
                    canvas.drawRect(s + x1, -1, s + x2 + 1, h + 2, paintActive);
                } else {
                    canvas.drawRect(s + x1, -1, s + x2 + 1, h + 2, paint);
                    // reaching the end of a segment switches to the next image
                    if (lastLength != length) {
                        lastLength = length;
                        // Only an exact match of length with this segment's end advances the
                        // image.
                        if (x2 == length) {
                            drawImageIndex++;
                            drawImage();
                        }
                    }
                    // length lies inside this segment or its gap, so the part from x1 up to length
                    // is drawn active on top.
                    if (x1 < length && dx + x2 > length)
                        canvas.drawRect(s + x1, -1, s + length, h + 2, paintActive);
                }
            }

        }
    }

    /**
     * Index into img of the image now shown; -1 before the first drawImage.
     */
    protected int indexImage = -1;
    /**
     * Tick counter advanced by showImage and wrapped to 0 once past img.length × 380; it is also
     * reset whenever image 0 is shown again.
     */
    protected int nLastPoss = -1;
    /**
     * Only ever increases; drawImage compares it with indexImage to decide whether to advance.
     */
    protected long drawImageIndex = 0;

    /**
     * Fills the screen from nCurrentVideo, like onLoad does for a Program but without the timed
     * image strip; it must run after nCurrentVideo is set.
     */
    protected void showSerials() {

        String sImg = nCurrentVideo.getImage();
        int x2 = GlobalVar.scaleVal(477);
        int y2 = GlobalVar.scaleVal(359);

        sImg += "?w=" + GlobalVar.scaleVal(x2) + "&h=" + GlobalVar.scaleVal(y2) + "&crop=resize";

        if (sImg.isEmpty())
            mMainImage.setImageDrawable(null);
        else
            UrlImageViewHelper.setUrlDrawable(mMainImage, sImg, null, 60000);

        // информация о продукте
        prodName.setText(nCurrentVideo.name);
        String prop = "";
        // Only the year goes into the info line, suffixed "г" with no space, so 2012 shows as
        // "2012г".
        if (nCurrentVideo.year != null) prop += ", " + nCurrentVideo.year + "г";


        if (prop.length() < 2) {
            prop = "";
        } else
            prop = prop.substring(2);

        prodName.setText(nCurrentVideo.name);

        if (nCurrentVideo.age > 0) {

            prodAge.setText("" + nCurrentVideo.age + "+");
            prodAge.setVisibility(View.VISIBLE);
        } else
            prodAge.setVisibility(View.GONE);

        prodInfo.setText(prop);

        if (nCurrentVideo.ratingIMDB > 0) {
            ((TextView) mMainView.findViewById(R.id.imdbVal)).setText("" + nCurrentVideo.ratingIMDB);
            mMainView.findViewById(R.id.imdbView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.imdbView).setVisibility(View.GONE);


        if (nCurrentVideo.ratingKinopoisk > 0) {

            ((TextView) mMainView.findViewById(R.id.kpVal)).setText("" + nCurrentVideo.ratingKinopoisk);
            mMainView.findViewById(R.id.kpView).setVisibility(View.VISIBLE);
        } else
            mMainView.findViewById(R.id.kpView).setVisibility(View.GONE);

        // A missing short description is filled from the full one on the model itself, so the
        // button and later reads of shortDescription see that text.
        if (nCurrentVideo.shortDescription == null)
            nCurrentVideo.shortDescription = nCurrentVideo.description;

        // Описание
        ((Button) mMainView.findViewById(R.id.moreButtonProduct)).setText(nCurrentVideo.shortDescription);

        mMainView.findViewById(R.id.moreButtonProduct).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog always shows the full description, not the button's text.
                WinTools.alert(nCurrentVideo.name, nCurrentVideo.description,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });


            }
        });

        Video.Season[] seasons = nCurrentVideo.seasons();

        // VodItemFragment plays the video ("playNow"); the season list is shown only when there is
        // at least one season and the first one's n is not zero; otherwise the list area is hidden.
        VodItemFragment current = VodItemFragment.newInstance(nCurrentVideo);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction fTrans = manager.beginTransaction();
        fTrans.replace(R.id.product_list, current);
        // As for a program, the list is swapped even if the load returns after the activity
        // saved its state.
        fTrans.commitAllowingStateLoss();
        if (seasons.length < 1 || seasons[0].n == 0)
            mMainView.findViewById(R.id.product_list).setVisibility(View.GONE);
    }

    /**
     * Puts focus on the description button and returns false whatever requestFocus reports.
     */
    @Override
    public boolean focus() {
        mMainView.findViewById(R.id.moreButtonProduct).requestFocus();
        return false;
    }

    /**
     * Runs on every tick: advances nLastPoss by one and redraws the strip; with 4 images it wraps
     * to 0 after passing 1520. It reads nCurrentProduct.img, which is set because only
     * onLoad(Program) starts the ticks.
     */
    protected void showImage() {
        nLastPoss++;
        mProgressLine.invalidate();
        if (nLastPoss > nCurrentProduct.img.length * 380)
            nLastPoss = 0;
    }

    protected void drawImage() {

        // drawImageIndex is bumped by the progress strip; when it differs from indexImage, the next
        // image is shown and indexImage is wrapped into the range of img; a program without
        // images shows none.
        if (drawImageIndex != indexImage && nCurrentProduct.img.length > 0) {
            // indexImage moves one step and wraps; the post-increment inside the assignment leaves
            // no lasting effect because the assignment overwrites it. With 3 images the shown
            // index runs 0, 1, 2, 0, and reaching 0 restarts nLastPoss.
            indexImage++;
            indexImage = indexImage++ % nCurrentProduct.img.length;
            if (indexImage == 0) nLastPoss = 0;
            final String sImgUrl = nCurrentProduct.img[indexImage].src;
            // mMainImage gets the image at 400 × 300 scaled units; the src at its own size is
            // downloaded separately for the blurred backdrop.
            int w = GlobalVar.scaleVal(400);
            int h = GlobalVar.scaleVal(300);
            String url = sImgUrl + "?w=" + w + "&h=" + h + "&resize=true";
            UrlImageViewHelper.setUrlDrawable(mMainImage, url, null, 60000);

            Log.i(TAG, "Scale blur:" + sImgUrl);
            // The blur is made in DownloadBitmapTask's callback with radius 22.5 and set on
            // globalImage only when both the download and the blur return a bitmap; a failed
            // download leaves the old backdrop.
            new DownloadBitmapTask(null, new DownloadBitmapTask.Loader() {
                @Override
                public void onLoad(Bitmap bmImage) {

                    if (bmImage != null) {

                        Log.i(TAG, "Scale blur:" + sImgUrl + " bluer");
                        Bitmap blurredBitmap = BlurBuilder.blur(getActivity(), bmImage, 22.5f);
                        if (blurredBitmap != null)
                            globalImage.setImageDrawable(new BitmapDrawable(getResources(), blurredBitmap));
                    }

                }
            }).execute(sImgUrl);

        }
    }

    /**
     * Stops the tick scheduler so it posts no more messages; onDestroy does the same, and
     * whichever runs second finds the field null.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        if (myScheduledExecutorService != null) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }


    /**
     * Only key-down of Back or Escape is handled: it sends the hide action and returns true to
     * consume the key; any other key, and any key-up, returns false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean res = false;


        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_BACK:
                    productHide();
                    res = true;
                    break;
                default:

                    break;
            }

        return res;
    }

}
