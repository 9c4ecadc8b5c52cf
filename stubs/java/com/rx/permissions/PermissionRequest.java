// Stand-in for the runtime-permission helper com.rx.permissions.PermissionRequest, which is not
// served. request() gives an rxjava2 Observable<Boolean>: true at once when every permission is
// already held; otherwise it asks the activity and, since the activities do not override
// onRequestPermissionsResult, takes the user's answer when the activity comes back from the
// system's permission dialog (paused, then resumed): it emits whether all are now held and completes.
package com.rx.permissions;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public class PermissionRequest {
    private static final int REQUEST_CODE = 0x5a1;

    private final Activity activity;

    public PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                if (allGranted(permissions)) {
                    emitter.onNext(true);
                    emitter.onComplete();
                    return;
                }
                final Application application = activity.getApplication();
                final AnswerWatcher watcher = new AnswerWatcher(permissions, emitter);
                application.registerActivityLifecycleCallbacks(watcher);
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        application.unregisterActivityLifecycleCallbacks(watcher);
                    }
                });
                activity.requestPermissions(permissions, REQUEST_CODE);
            }
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits for the activity to be paused (the dialog covers it) and then resumed (answered). A
     * destroyed activity ends the request without an answer.
     */
    private class AnswerWatcher implements Application.ActivityLifecycleCallbacks {
        private final String[] permissions;
        private final ObservableEmitter<Boolean> emitter;
        private boolean paused = false;

        AnswerWatcher(String[] permissions, ObservableEmitter<Boolean> emitter) {
            this.permissions = permissions;
            this.emitter = emitter;
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (a == activity) {
                paused = true;
            }
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a == activity && paused) {
                // onComplete runs the cancellable, which unregisters this watcher.
                emitter.onNext(allGranted(permissions));
                emitter.onComplete();
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                emitter.onComplete();
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    }
}
