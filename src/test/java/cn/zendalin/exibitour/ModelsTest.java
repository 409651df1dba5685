/*
 * Checks the model classes against the test cloud data. The checks cover how the app's queries
 * filter and order results, caching and downloading a cloud file with progress, and reading a
 * file's bytes from the cache or its URL. They also cover decoding images and naming the local
 * copy. Every cloud call returns a Promise that stays pending until the main looper runs. answer
 * and error idle 0.1 s, then read the value or the rejection.
 */
package cn.zendalin.exibitour;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import cn.zendalin.exibitour.models.AndroidVersion;
import cn.zendalin.exibitour.models.City;
import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.File;
import cn.zendalin.exibitour.models.Guide;
import cn.zendalin.exibitour.models.Hot;
import cn.zendalin.exibitour.models.Query;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseException;

public class ModelsTest extends AppTest {
    static <T> T answer(Promise<T> promise) {
        // Fails if a promise settles at once; answers must come through the looper.
        assertTrue("answers later, as from a server", promise.pending());
        idle(0.1);
        return promise.result();
    }

    static PromiseException error(Promise<?> promise) {
        idle(0.1);
        // PromiseTest.error reads the rejection only after the looper has run.
        return PromiseTest.error(promise);
    }

    static String names(List<? extends AVObject> objects) {
        List<String> names = new ArrayList<>();
        for (AVObject object : objects) {
            names.add(object.getString("name"));
        }
        return names.toString();
    }

    static File file(String thing) {
        // Each "Thing" object in the data holds one cloud file under "file", and the id picks
        // which one.
        return new File(answer(new Query<AVObject>("Thing").withId(thing).first()).getAVFile("file"));
    }

    static java.io.File cacheDir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    @Test
    public void queriesAsTheAppBuildsThem() {
        Exibit daily = answer(Exibit.query().withId("daily").first());
        assertEquals("Daily", daily.getName());
        assertEquals("south", daily.getCity().getObjectId());
        // A pointer that is not included has only its id, so the city's name is null.
        assertNull("a pointer not included has only its id", daily.getCity().getName());

        City north = answer(City.query().withId("north").first());
        assertEquals("[Far]", names(answer(Exibit.queryInCity(north).all())));
        // Cities come nearest first: South from 30, 120 and North from 41, 115.
        assertEquals("[South, North]", names(answer(City.queryNearestTo(new AVGeoPoint(30, 120)).all())));
        assertEquals("[North, South]", names(answer(City.queryNearestTo(new AVGeoPoint(41, 115)).all())));
        assertEquals("[First, Second]", names(answer(Guide.queryWithExibit(new Exibit("dated")).all())));

        List<Hot> hots = answer(Hot.queryInCity(answer(City.query().withId("south").first())).all());
        assertEquals("dated", hots.get(0).getExibit().getObjectId());
        assertEquals("https://hot.example/", hots.get(1).getUrl());

        AndroidVersion newest = answer(AndroidVersion.queryNewer().first());
        assertEquals("1.2", newest.getVersionName());
        assertEquals("https://update.example/app.apk", newest.getFile().getUrl().toString());
        // An unknown id rejects, with an AVException as the cause.
        assertTrue(error(Exibit.query().withId("nowhere").first()).getCause() instanceof AVException);
    }

    @Test
    public void updateCacheDownloadsWithProgressOrFails() throws Exception {
        File png = file("png");
        List<Float> progress = new ArrayList<>();
        // The progress listener gets fractions, and the last one must be 1.
        Promise<Void> update = png.updateCache(cacheDir()).progress(progress::add);
        answer(update);
        assertTrue(update.fulfilled());
        assertEquals(1f, progress.get(progress.size() - 1), 0);
        // The cached copy matches the stub image byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/palace.png")),
                Files.readAllBytes(png.getLocalFile(cacheDir()).toPath()));

        // A file that cannot be downloaded rejects with an AVException cause.
        assertTrue(error(file("missing").updateCache(cacheDir())).getCause() instanceof AVException);
        try {
            // A null cache directory throws right away instead of rejecting the promise.
            png.updateCache(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void dataComesFromTheCacheElseFromTheUrl() throws Exception {
        File missing = file("missing");
        // Writing the local copy first makes data(cacheDir) settle at once, so result() is read
        // without idling. data() without a directory goes to the URL and fails.
        Files.write(missing.getLocalFile(cacheDir()).toPath(), "cached".getBytes());
        assertEquals("cached", new String(missing.data(cacheDir()).result()));
        assertTrue(error(missing.data()).getCause() instanceof AVException);

        File png = file("png");
        byte[] bytes = answer(png.data(cacheDir()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/palace.png")), bytes);
        // Reading through data(cacheDir) also stores the bytes in the cache.
        assertArrayEquals(bytes, Files.readAllBytes(png.getLocalFile(cacheDir()).toPath()));
        assertArrayEquals(bytes, answer(png.data()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesDecodeOrReject() {
        Bitmap image = answer(file("png").image());
        assertEquals(0xffbe1e1e, image.getPixel(1, 1));
        // Bytes that are not an image reject with this message.
        assertEquals("cannot decode image", error(file("text").image()).getMessage());
    }

    @Test
    public void localFileNamesAreTheIdAndTheExtension() {
        // The local name is the object id plus the file's extension; the "noext" and "dot" files
        // get the bare id.
        assertEquals("red.png", file("png").getLocalFile(cacheDir()).getName());
        assertEquals("noext", file("noext").getLocalFile(cacheDir()).getName());
        assertEquals("dot", file("dot").getLocalFile(cacheDir()).getName());
    }
}
