/*
 * Robolectric tests pin down how the promise library chains, recovers, reports progress and
 * combines results, and how two Android-backed sources settle: a confirm dialog and a location
 * lookup. Each case reads state directly through pending, fulfilled and result, and reads
 * rejections through the error helper. Cases that depend on time step forward with the inherited
 * idle helper and check the state just before and just after a deadline. The location cases drive
 * the shadowed LocationManager by setting or clearing last fixes, disabling providers or
 * simulating fresh fixes.
 */
package cn.zendalin.exibitour;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import cn.zendalin.exibitour.promise.Deferred;
import cn.zendalin.exibitour.promise.LocationPromise;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallbackOnUiThread;
import cn.zendalin.exibitour.promise.PromiseException;

public class PromiseTest extends AppTest {
    /**
     * Shared instance so that assertSame can show a PromiseException is passed along as is, while
     * any other exception arrives wrapped as the cause.
     */
    static final PromiseException KEPT = new PromiseException("kept");

    /**
     * Returns the rejection only if fail runs its handler before this method returns, as it does
     * for an already rejected promise; a pending or fulfilled promise gives null.
     */
    static PromiseException error(Promise<?> promise) {
        final PromiseException[] error = {null};
        promise.fail(e -> {
            error[0] = e;
            return null;
        });
        return error[0];
    }

    @Test
    public void thenFollowsTheHandlersPromiseNullOrException() {
        Deferred<Integer> source = new Deferred<>();
        Deferred<String> inner = new Deferred<>();
        // The handler returns a promise that is still pending, so chained stays pending after
        // source resolves and takes inner's value only once inner settles.
        Promise<String> chained = source.then(r -> inner);
        source.resolve(1);
        assertTrue(chained.pending());
        inner.resolve("two");
        assertEquals("two", chained.result());

        // A plain handler that returns null fulfils with null; compare the UI-thread callback
        // below, where null becomes a rejection.
        Promise<Object> nothing = Promise.fulfilled(1).then(r -> null);
        assertTrue(nothing.fulfilled());
        assertNull(nothing.result());
        assertSame(KEPT, error(Promise.fulfilled(1).then(r -> {
            throw KEPT;
        })));
        IllegalStateException other = new IllegalStateException();
        assertSame(other, error(Promise.fulfilled(1).then(r -> {
            throw other;
        })).getCause());
        // A rejection skips the then handler and passes the same exception on.
        assertSame(KEPT, error(Promise.<Integer>rejected(KEPT).then(r -> Promise.fulfilled("skipped"))));
        Deferred<Void> wrapped = new Deferred<>();
        wrapped.reject(new IOException());
        assertTrue(error(wrapped).getCause() instanceof IOException);
    }

    @Test
    public void failAlwaysProgressAndVoidify() {
        // fail replaces a rejection with the handler's promise, and is skipped on a fulfilled
        // promise.
        assertEquals("recovered", Promise.<String>rejected(KEPT).fail(e -> Promise.fulfilled("recovered")).result());
        assertEquals("value", Promise.fulfilled("value").fail(e -> Promise.fulfilled("other")).result());

        List<String> calls = new ArrayList<>();
        Promise.fulfilled(1).always(() -> calls.add("resolved"));
        Promise.rejected(KEPT).always(() -> calls.add("rejected"));
        assertEquals("[resolved, rejected]", calls.toString());

        Deferred<String> source = new Deferred<>();
        List<Float> progress = new ArrayList<>();
        // Progress must pass through then, fail and voidify to reach the end of the chain; voidify
        // keeps settling but turns the value into null.
        Promise<Void> chain = source.then(r -> Promise.fulfilled(r + "!")).fail(e -> null).voidify();
        chain.progress(progress::add);
        source.notify(0.5f);
        source.resolve("done");
        assertEquals("[0.5]", progress.toString());
        assertTrue(chain.fulfilled());
        assertNull(chain.result());
        assertSame(KEPT, error(Promise.rejected(KEPT).voidify()));
    }

    @Test
    public void whenWaitsForBothWeighsProgressAndRejectsOnTheFirst() {
        Deferred<Integer> first = new Deferred<>();
        Deferred<Integer> second = new Deferred<>();
        // Weights 3 and 1 sum to 4: first at 0.5 gives 0.5*3/4 = 0.375, then second at 1 gives
        // (1.5 + 1)/4 = 0.625. The resolves that follow add no further progress entries.
        Promise<Object[]> both = Promise.<Integer, Integer, Object>when(first, 3, second, 1);
        List<Float> progress = new ArrayList<>();
        both.progress(progress::add);
        first.notify(0.5f);
        second.notify(1f);
        second.resolve(2);
        assertTrue(both.pending());
        first.resolve(1);
        assertArrayEquals(new Object[]{1, 2}, both.result());
        assertEquals("[0.375, 0.625]", progress.toString());

        Deferred<Integer> early = new Deferred<>();
        // second has already resolved to 2, so resolving early settles at once, and the results
        // keep argument order rather than completion order.
        Promise<Object[]> inOrder = Promise.<Integer, Integer, Object>when(early, 0, second, 0);
        early.resolve(3);
        assertArrayEquals(new Object[]{3, 2}, inOrder.result());

        Deferred<Integer> pending = new Deferred<>();
        Deferred<Integer> failing = new Deferred<>();
        // A single failure rejects the whole promise even though pending has not settled.
        Promise<Object[]> rejected = Promise.<Integer, Integer, Object>when(pending, 0, failing, 0);
        failing.reject(KEPT);
        assertSame(KEPT, error(rejected));
    }

    @Test
    public void timeoutResolvesAfterItsDelay() {
        Promise<Void> timeout = Promise.timeout(2.5f);
        // 2.4 stays short of the 2.5 delay, and adding 0.2 gives 2.6, which passes it.
        idle(2.4);
        assertTrue(timeout.pending());
        idle(0.2);
        assertTrue(timeout.fulfilled());
    }

    @Test
    public void uiThreadCallbackPassesItsOutcomeOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Promise<String> passed = Promise.fulfilled(1).then(new PromiseCallbackOnUiThread<Integer, String>(activity) {
            @Override
            public Promise<String> processResultOnUiThread(Integer result) {
                return Promise.fulfilled("ui " + result);
            }
        });
        assertEquals("ui 1", passed.result());
        Promise<String> nothing = Promise.fulfilled(1).then(new PromiseCallbackOnUiThread<Integer, String>(activity) {
            @Override
            public Promise<String> processResultOnUiThread(Integer result) {
                return null;
            }
        });
        // Returning null from the UI-thread callback rejects with a NullPointerException as the
        // cause, unlike a plain then handler.
        assertTrue(error(nothing).getCause() instanceof NullPointerException);
    }

    @Test
    public void confirmResolvesOnConfirmAndRejectsOnCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Promise<Void> confirmed = MessageBox.confirm(activity, "Sure?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The outcome is checked only after idle(0), so the click's effect may be delivered
        // through queued work.
        idle(0);
        assertTrue(confirmed.fulfilled());

        Promise<Void> cancelled = MessageBox.confirm(activity, "Sure?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("User Cancelled", error(cancelled).getMessage());
    }

    @Test
    public void locationFromTheLastFixAFreshFixOrATimeout() {
        lastKnownAt(31, 121);
        assertTrue(new LocationPromise(RuntimeEnvironment.getApplication()).fulfilled());
        // Clears the last fix of every provider, so the promises below have to wait for a fresh
        // fix or time out.
        for (String provider : locationManager().getAllProviders()) {
            shadowOf(locationManager()).setLastKnownLocation(provider, null);
        }

        LocationPromise late = new LocationPromise(RuntimeEnvironment.getApplication());
        // With no fix, the promise is still pending at 2.9 and rejected at 3.1 with a
        // TimeoutException as the cause.
        idle(2.9);
        assertTrue(late.pending());
        idle(0.2);
        assertTrue(error(late).getCause() instanceof TimeoutException);

        LocationPromise fresh = new LocationPromise(RuntimeEnvironment.getApplication());
        assertTrue(fresh.pending());
        for (String provider : locationManager().getAllProviders()) {
            shadowOf(locationManager()).simulateLocation(at(provider, 31, 121));
        }
        // 4 is past the point where late was rejected, so the fulfilment shows that the simulated
        // fixes settled it first.
        idle(4);
        assertTrue(fresh.fulfilled());
    }

    @Test
    public void locationRejectsWithoutAProvider() {
        // With every provider disabled, the promise is rejected as soon as it is built, with no
        // idling needed.
        for (String provider : locationManager().getAllProviders()) {
            shadowOf(locationManager()).setProviderEnabled(provider, false);
        }
        assertTrue(error(new LocationPromise(RuntimeEnvironment.getApplication())).getMessage().startsWith("Cannot find LocationProvider"));
    }
}
