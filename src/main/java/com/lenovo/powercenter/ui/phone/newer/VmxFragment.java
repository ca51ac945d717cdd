/*
 * Lets the user switch VMX power saving on or off for the current mode and, when the settings are
 * applied, pushes per-app power modes to an external profile manager service. onStart binds that
 * service by its action and registers an error broadcast receiver, and onStop undoes both. Once
 * connected, the service's list of profiled applications is cached and the checkbox becomes
 * clickable. A click only flips smartScreen.vmx in the host activity's mode info. onPause hands
 * the activity a listener whose apply() calls open() or close() for that flag, and each of these
 * works on a new thread over a copy of the cached list.
 */
package com.lenovo.powercenter.ui.phone.newer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.powercenter.R;
import com.lenovo.powercenter.settings.ModeSettingsHelper;
import com.lenovo.powercenter.util.PowerLog;
import com.lenovo.powercenter.util.PowerSettings;
import com.lenovo.powercenter.util.SettingsManager;
import com.lenovo.powercenter.ui.gadget.PowerCheckBoxPreference;
import com.virtualmetrix.perfman.ApplicationProfile;
import com.virtualmetrix.perfman.IProfileManager;

import java.util.ArrayList;
import java.util.List;

public class VmxFragment extends BaseAppFragment {
    /**
     * Global settings object whose vmxSupported flag decides whether the checkbox is shown and
     * whether a warning toast appears.
     */
    protected  PowerSettings mAppAdapter;
    private Context mContext = null;
    private PowerEngineFragmentTabActivity mActivity;
    protected ModeSettingsHelper mSettingsHelper;
    private PowerCheckBoxPreference power_engine_vmx;

    /**
     * Profiles fetched from the service on each connection. This stays null until a fetch
     * succeeds, and while it is null or empty open() and close() return without doing anything.
     */
    private List<ApplicationProfile> mApplicationProfiles;
    /**
     * Package names whose profile open() switches before any other profile.
     */
    private static final String[] launchers = {"com.lenovo.launcher","com.lenovo.xlauncher","com.lenovo.launcherhd"};

    /**
     * Callbacks for the bind made in onStart; Android delivers them on the main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes worker loops still running in open() or close() skip
            // their remaining service calls.
            mProfileManagerService = null;
            reportError();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mProfileManagerService = IProfileManager.Stub.asInterface(service);
            try {
                if (mApplicationProfiles != null) {
                    mApplicationProfiles.clear();
                }
                // The profiles are fetched once per connection, not on every click, so the cache
                // stays as it was at connect time.
                mApplicationProfiles = mProfileManagerService.fetchProfiledApplications();
                //update ui
                power_engine_vmx.setClickable(true);
            } catch (RemoteException e) {
                e.printStackTrace();
                reportError();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                reportError();
            }
        }
    };

    /**
     * Set on connection and cleared on disconnect or in onStop. Worker threads read it, so it can
     * become null while they run.
     */
    private IProfileManager mProfileManagerService = null;

    /**
     * Tells onStop whether unbindService must be called.
     */
    private boolean mBound = false;
    
    /**
     * Active only between onStart and onStop. It shows the same generic error toast when the
     * engine broadcasts its error action.
     */
    private BroadcastReceiver mProfileManagerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.virtualmetrix.perfman.REPORT_PROFILE_MANAGER_ERROR".equals(action)) {
                reportError();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a PowerEngineFragmentTabActivity, or this cast throws. Its mModeInfo
        // holds the vmx flag that this fragment reads and writes.
        mActivity=(PowerEngineFragmentTabActivity)getActivity();
        layoutId=R.layout.vmx;
        mContext = getActivity();
        mAppAdapter = SettingsManager.getInstance().settings;
        mSettingsHelper = new ModeSettingsHelper(mContext);

    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_ABOVE_CLIENT asks the system to rank the service's importance above this client's.
        // A false result only raises the error toast. The intent names the engine's package, found
        // by its action, since a service intent must be explicit; no engine found is a false result.
        Intent engine = new Intent(IProfileManager.class.getName());
        ResolveInfo found = getActivity().getPackageManager().resolveService(engine, 0);
        boolean result = found != null
                && getActivity().bindService(engine.setPackage(found.serviceInfo.packageName),
                        mConnection, Context.BIND_ABOVE_CLIENT);
        if (!result) {
            reportError();
        }
        // mBound follows whether a service was resolved, not the bind result, so onStop unbinds
        // whenever one was found.
        mBound = found != null;
        // Registered on every start and unregistered in every onStop, so the pair stays balanced
        // across repeated start/stop cycles.
        getActivity().registerReceiver(mProfileManagerErrorReceiver, new IntentFilter(
                "com.virtualmetrix.perfman.REPORT_PROFILE_MANAGER_ERROR"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mProfileManagerErrorReceiver);
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
            mProfileManagerService = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        curView=super.onCreateView(inflater, container, savedInstanceState);
        power_engine_vmx=(PowerCheckBoxPreference)curView.findViewById(R.id.power_engine_vmx);

        // vmx uses 1 for on and any other value for off.
        power_engine_vmx.setChecked(mActivity.mModeInfo.configSettings.smartScreen.vmx == 1);

        // Warns with a toast when VMX is unsupported. onResume also hides the checkbox in that
        // case.
        if(!mAppAdapter.vmxSupported){
             PowerLog.showToast("未能获取root,此功能无法支持");
        }
        power_engine_vmx.setOnClickListener(this);
        return  curView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.power_engine_vmx:
            	// The checkbox is flipped by hand and then read back. The new state is stored as 1
            	// or 0, and the whole mode info goes to the activity. Nothing reaches the service
            	// until apply() runs after onPause.
            	power_engine_vmx.setChecked(!power_engine_vmx.isChecked());
                boolean    isVmx= power_engine_vmx.isChecked();
                //update data
                mActivity.mModeInfo.configSettings.smartScreen.vmx=isVmx ?  1:0;
                ((PowerEngineFragmentTabActivity) mPowerEngineFragmentTabActivity).updateActivityData(mActivity.mModeInfo);

                break;
        }

    }

    @Override
    public void onResume(){
        super.onResume();
        // Visibility and checked state are read again from settings and mode info on every resume.
        power_engine_vmx.setVisibility(mAppAdapter.vmxSupported?View.VISIBLE:View.GONE);
        power_engine_vmx.setChecked(mActivity.mModeInfo.configSettings.smartScreen.vmx==1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are not applied here directly; a listener goes to the activity through fireFun.
        // When apply() runs, it pushes the vmx choice to the service and then sends the smart
        // refresh broadcast.
        mActivity.fireFun(new SettingBaseActivity.FragmentChangeListener(){

            @Override
            public void apply() {
                applySetting();
                mSettingsHelper.sendSmartRefreshBroadcast();
            }
        });
    }

    private void applySetting(){
        // A value of 1 switches profiles into saving modes, and any other value restores them to
        // PHONE_DEFAULT.
        if(mActivity.mModeInfo.configSettings.smartScreen.vmx ==1){
            open();
        }else{
            close();
        }
    }

    private void reportError() {
        // The same generic toast covers bind failure, disconnection, fetch failure and the
        // engine's error broadcast.
        PowerLog.showToast("error");
    }

    //when close vmx we should restore all process to default mode .
    private void close(){
        // Nothing can be restored without a fetched list, for example before the service has
        // connected.
        if (mApplicationProfiles == null  || mApplicationProfiles.size() < 1) {
            return;
        }
        // The worker iterates a snapshot, so a reconnect that clears and replaces
        // mApplicationProfiles cannot change the list under it.
        final List<ApplicationProfile> profiles = new ArrayList<ApplicationProfile>(mApplicationProfiles);

    	new Thread(new Runnable() {
    		@Override
			public void run() {
    			for(ApplicationProfile mApplicationProfile : profiles){
            		// Profiles already in PHONE_DEFAULT are skipped. A failure for one profile is
            		// only printed, and the loop goes on to the next.
            		if(ApplicationProfile.PowerMode.PHONE_DEFAULT != mApplicationProfile.getCurrentPowerMode()){
            			try {
            				boolean sus = false;
            				if (mProfileManagerService != null) {
            					sus = mProfileManagerService.changeProfilePowerMode(mApplicationProfile,
                    					ApplicationProfile.PowerMode.PHONE_DEFAULT);
                    			if (!sus) {
                    				System.out.println("set 2 default fail" +
                        					mApplicationProfile.getApplicationPackageInfo().packageName);
                    			}
            				}
        				} catch (RemoteException e) {
        				    e.printStackTrace();
        				    System.out.println("set 2 default EXCEPTION");
        				}
            		}
            	}
    		}
    	}).start();
    }
    
    public void open(){
        if(mApplicationProfiles == null  || mApplicationProfiles.size() < 1){
            return;
        }
        final List<ApplicationProfile> profiles = new ArrayList<ApplicationProfile>(mApplicationProfiles);

    	new Thread(new Runnable() {
    		
    		// Picks the first saving mode the profile supports, trying MAX_SAVING before
    		// SMART_SAVING. Example: a profile supporting only SMART_SAVING and currently in
    		// PHONE_DEFAULT goes to SMART_SAVING. The result is false if the service is gone, the
    		// call throws, or neither mode applies.
    		private boolean setPowerMode(ApplicationProfile mApplicationProfile) {
    			boolean result = false;
    			// The field is read once into a local, so an onStop clearing it cannot turn it
    			// null between the check and the call.
    			IProfileManager service = mProfileManagerService;
    			if (service == null) {
    				return result;
    			}
    			try {
    				List<ApplicationProfile.PowerMode> supportMode = mApplicationProfile.getSupportedPowerModes();
                    String packagename = mApplicationProfile.getApplicationPackageInfo().packageName;
                    if (supportMode.contains(ApplicationProfile.PowerMode.MAX_SAVING) &&
                                    (mApplicationProfile.getCurrentPowerMode() != ApplicationProfile.PowerMode.MAX_SAVING)) {
                        result = service.changeProfilePowerMode(mApplicationProfile,
                                ApplicationProfile.PowerMode.MAX_SAVING);
                        PowerLog.logDebug("VMX", "set ("+packagename+")=>PowerMode.MAX_SAVING,result:"+result);
                        
                    } else if (supportMode.contains(ApplicationProfile.PowerMode.SMART_SAVING)
                            && (mApplicationProfile.getCurrentPowerMode() != ApplicationProfile.PowerMode.SMART_SAVING)) {
                        result = service.changeProfilePowerMode(mApplicationProfile,
                                ApplicationProfile.PowerMode.SMART_SAVING);
                        PowerLog.logDebug("VMX", "set ("+packagename+")=>PowerMode.SMART_SAVING,result:"+result);
                    }
                    return result;
    			} catch (RemoteException e) {
    			    e.printStackTrace();
				}
    			
    			return result;
    		}

    		@Override
			public void run() {
    			//第一个处理 launcher
    			for(ApplicationProfile mApplicationProfile : profiles){
                    String packagename = mApplicationProfile.getApplicationPackageInfo().packageName;
                    // Launchers are matched by exact package name against all three entries.
                    if (launchers[0].equals(packagename) || launchers[1].equals(packagename) 
                    || launchers[2].equals(packagename)) {
                        setPowerMode(mApplicationProfile);
                        // The launcher is removed from the working copy so the second loop does not
                        // switch it again. The break right after the removal keeps the for-each
                        // iterator from running on the modified list. Only the first matching
                        // launcher is handled this way.
                        profiles.remove(mApplicationProfile);
                        break;
                    }
                }
		    	
    			//开启其它的
    			for(ApplicationProfile mApplicationProfile : profiles){
		    		// Each remaining profile is switched on its own. Results are ignored, so one
		    		// failure does not stop the rest.
		    		setPowerMode(mApplicationProfile);
    			}
    		}
    	}).start();
    }
}
