/*
 * Robolectric shadows stand in for FirebaseMessaging and FirebaseInstallations in tests. Their
 * constructors are emptied. getInstance builds an object through create by reflection, passing
 * null for every constructor argument. getToken and getId answer with Tasks that are already
 * complete. Both answers come from one random id, fixed once the class is loaded, so within a run
 * the installation id and the push token always agree.
 */
package com.pellera.android;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.RandomFidGenerator;
import com.google.firebase.installations.Utils;
import com.google.firebase.installations.local.IidStore;
import com.google.firebase.installations.local.PersistedInstallation;
import com.google.firebase.installations.remote.FirebaseInstallationServiceClient;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.datatransport.TransportFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.UUID;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Google's Firebase servers and Play services, which the app can't reach here: the push token and the
 * installation id are made on this machine, the way the service hands them out, so the app's own Fcm code runs on.
 * Registered for every test and the start runner in robolectric.properties.
 */
public final class FirebaseStandIn {
    /**
     * Takes the hex digits of a random UUID with the dashes removed and keeps the first 22; as a
     * static field it is shared by both shadows below.
     */
    static final String INSTALLATION_ID = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    private FirebaseStandIn() {
    }

    // the library's instances need Firebase's component registry: the stand-in's constructors take nothing from it
    static <T> T create(Class<T> type) {
        // The constructor is chosen by parameter count: 9 for FirebaseMessaging and 8 for any
        // other type, matching the shadowed constructors below. Optional.get throws
        // NoSuchElementException when no constructor has that count.
        Constructor<?> c = Arrays.stream(type.getDeclaredConstructors())
                .filter(k -> k.getParameterCount() == (type == FirebaseMessaging.class ? 9 : 8)).findFirst().get();
        // Needed because the chosen constructor may not be public.
        c.setAccessible(true);
        try {
            // A fresh Object array of the parameter count holds only nulls; the shadowed
            // constructors have empty bodies, so these nulls go unused there.
            return type.cast(c.newInstance(new Object[c.getParameterCount()]));
        } catch (ReflectiveOperationException e) {
            // Any reflective failure surfaces as an unchecked IllegalStateException with the cause
            // kept.
            throw new IllegalStateException(e);
        }
    }

    @Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
    public static class Messaging {
        /**
         * The empty body lets create build a FirebaseMessaging from null arguments without running
         * any of the library's setup.
         */
        @Implementation
        protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, Provider<TransportFactory> transport,
                Subscriber subscriber, @ClassName("com.google.firebase.messaging.Metadata") Object metadata,
                @ClassName("com.google.firebase.messaging.GmsRpc") Object rpc, Executor a, Executor b, Executor c) {
        }

        @Implementation
        protected static FirebaseMessaging getInstance() {
            return create(FirebaseMessaging.class);
        }

        @Implementation
        protected Task<String> getToken() {
            // The token is the installation id plus ":push-" and the hex of the id's hashCode, so
            // every call returns the same value; Tasks.forResult is already complete, so listeners
            // run without waiting.
            return Tasks.forResult(INSTALLATION_ID + ":push-" + Integer.toHexString(INSTALLATION_ID.hashCode()));
        }
    }

    @Implements(value = FirebaseInstallations.class, isInAndroidSdk = false)
    public static class Installations {
        /**
         * Emptied like the messaging constructor, so the eight null arguments from create are
         * never used.
         */
        @Implementation
        protected void __constructor__(ExecutorService service, Executor executor, FirebaseApp app,
                FirebaseInstallationServiceClient client, PersistedInstallation installation, Utils utils,
                Lazy<IidStore> iidStore, RandomFidGenerator fids) {
        }

        @Implementation
        protected static FirebaseInstallations getInstance() {
            return create(FirebaseInstallations.class);
        }

        @Implementation
        protected Task<String> getId() {
            // The same id the push token begins with.
            return Tasks.forResult(INSTALLATION_ID);
        }
    }
}
