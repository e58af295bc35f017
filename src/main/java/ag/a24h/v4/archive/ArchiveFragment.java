/*
 * Hosts the archive screen's product detail: a showProduct or showSerials event creates a
 * ProductViewFragment, puts it in the ArchiveProduct container and hides the favorites menu view,
 * and productHideDetail_arch reverses that. The field current ties these paths together. It is
 * non-null while a detail is shown, and the back key checks it to choose between closing the
 * detail and raising hideGenre.
 */
package ag.a24h.v4.archive;

import ag.a24h.R;
import ag.a24h.common.BaseFragment;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArchiveFragment extends BaseFragment {
    
   
    /**
     * Product detail now placed in ArchiveProduct. It is set in onEvent before showProduct runs
     * and reset to null once the detail is removed.
     */
    protected ProductViewFragment current;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.fragment_v4_arhive, container, false);

        init(); //инициируем биндинг

        return mMainView;
    }

    /*
     Обрабатываем кнопки
    */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;


        // Проверяем, что бы в случае возврата не вызвалось сразу два обработчика
        // например возврат во весь рабочий экран и здесь
        if ( event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    // это кнопка назад на пульте или с кастомной клавиатуре
                    if (current != null){

                        // Only a key accepted by GlobalVar.isBack closes the detail, but the key
                        // is reported as handled either way, so back never passes on while a
                        // detail is open.
                        if ( GlobalVar.isBack(event)) {

                            action("productHideDetail_arch",0  );
                        }
                        res = true;
                    }else {
                        hideGenre();
                        res = true;
                    }
                    break;
            }
        }

        return res;
    }

    protected void hideGenre(){
        action("hideGenre",0  );
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        switch (action) {
            case "showSerials":
                // The two show cases differ only in the second argument to newInstance: 1 here, 0
                // for showProduct.
                current = ProductViewFragment.newInstance(value, 1, "arch");
                showProduct(value  );
                break;

            case "showProduct":
                current = ProductViewFragment.newInstance(value, 0, "arch");
                showProduct(value  );
                break;


            case "productHideDetail_arch":
                mMainView.findViewById(R.id.ArchiveMenuFavoriteView).setVisibility(View.VISIBLE);
                mMainView.findViewById(R.id.ArchiveProduct).setVisibility(View.GONE);

                // The id is read before current is removed and nulled, then passed on under
                // productHideDetail_arh.
                long productId = current.getProductId();

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(current);
                fragmentTransaction.commitAllowingStateLoss();
                current = null;
                action("productHideDetail_arh", productId);

                break;


            default:
                break;
        }
    }

    protected void showProduct(final long value){

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Needs current to be set beforehand; replace drops any detail already in the container.
        fragmentTransaction.replace(R.id.ArchiveProduct, current);
        fragmentTransaction.commit();

        mMainView.findViewById(R.id.ArchiveProduct).setVisibility(View.VISIBLE);
        mMainView.findViewById(R.id.ArchiveMenuFavoriteView).setVisibility(View.GONE);

        // Since commit only schedules the transaction, showProductDetail is raised 100 ms later
        // rather than at once, with the same product id.
        Handler mRenderHandler = new Handler();
        mRenderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                action("showProductDetail", value);
            }
        },100);

    }

}
