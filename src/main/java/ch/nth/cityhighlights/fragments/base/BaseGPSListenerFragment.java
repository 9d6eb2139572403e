/*
 * While started, keeps the data loading service running and bound, registers the fragment as the
 * service's listener and exposes the service in mDataService. onStart starts and binds the
 * service. The connection callback stores the service from the binder, marks it bound, registers
 * the listener and then calls onDataServiceConnected. onStop unregisters, clears both fields and
 * unbinds. The four empty callbacks are hooks for subclasses to override.
 */
package ch.nth.cityhighlights.fragments.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ch.nth.cityhighlights.service.DataLoadingService;
import ch.nth.cityhighlights.util.Utils;

public abstract class BaseGPSListenerFragment extends BaseFragment {
    protected DataLoadingService mDataService;
    protected boolean mIsDataServiceBound, mPleaseStartDownloadAfterBinding;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDataService = ((DataLoadingService.DataDownloadBinder) service).getService();
            mIsDataServiceBound = true;
            mDataService.addDataServiceListener(BaseGPSListenerFragment.this);
            onDataServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost, such as when the service
            // process dies, and not on a normal unbind, so onStop clears the same fields itself.
            mIsDataServiceBound = false;
            mDataService = null;
            onDataServiceDisconnected();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        try {
            Intent intent = new Intent(getActivity(), DataLoadingService.class);
            // Because the service is started as well as bound, it keeps running after
            // unbindService until it stops itself or is stopped.
            getActivity().startService(intent);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDataService != null)
            mDataService.removeDataServiceListener(this);
        mIsDataServiceBound = false;
        mDataService = null;
        try {
            getActivity().unbindService(mConnection);
        } catch (Exception e) {
            Utils.doLogException(e);
        }
    }

    public void onDataServiceConnected() {
    }

    public void onDataServiceDisconnected() {
    }

    public void onDataServiceMessageReceived(int command, int statusCode) {
    }

    public void onDataServiceProgressStepChanged(int step) {
    }
}
