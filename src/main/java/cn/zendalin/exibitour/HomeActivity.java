/*
 * Runs the home screen: a spinner of cities, a scrolling list of exhibits in the chosen city, and
 * a header flipper of featured pages. All data arrives through lazily cached promise fields, each
 * created once by its getter. getCity tries the device location first and otherwise uses the full
 * city list; getExibits and getHots chain off it until currentCity is set. onCreate starts the
 * city, table and featured-page loads together. A later spinner choice clears the cached promises
 * and view state, then reloads. A swipe refresh drops only the exhibit promise.
 */
package cn.zendalin.exibitour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.zendalin.exibitour.models.AndroidVersion;
import cn.zendalin.exibitour.models.City;
import cn.zendalin.exibitour.models.Exibit;
import cn.zendalin.exibitour.models.File;
import cn.zendalin.exibitour.models.Hot;
import cn.zendalin.exibitour.promise.LocationPromise;
import cn.zendalin.exibitour.promise.Promise;
import cn.zendalin.exibitour.promise.PromiseCallback;
import cn.zendalin.exibitour.promise.PromiseException;
import cn.zendalin.exibitour.promise.PromiseVoidCallback;
import cn.zendalin.exibitour.uicomponent.HotViewFlipper;

import com.avos.avoscloud.AVGeoPoint;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Registered as the swipe layout's refresh listener in onCreate, so the pull gesture lands in
 * onRefresh.
 */
public class HomeActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private Spinner cityView;
    private ListView mainList;
    private HotViewFlipper hotsFlipper;
    private SwipeRefreshLayout swipeLayout;
    private ImageView myguideButton;
    private SimpleAdapter mainListAdapter = null;

    /**
     * Filled by loadCities in the same order as the spinner's names, so a spinner position indexes
     * straight into this list.
     */
    List<City> cityList = new ArrayList<City>();
    /**
     * Stays null until setCity resolves or the user picks a city; the exhibit and featured-page
     * getters choose their query path on it.
     */
    City currentCity = null;
    /**
     * Rows backing the SimpleAdapter, each holding name, posterUrl, location and the Exibit itself
     * under "object"; clearCurrentContent swaps in a new vector, so the adapter must be rebuilt to
     * see it.
     */
    Vector<Map<String, Object>> data = new Vector<Map<String, Object>>();

    /**
     * A null field means not yet requested; the getters create each promise once and hand the same
     * object to every caller, so setCity, reloadTable and reloadHots share one request.
     */
    Promise<List<City>> cities;
    Promise<City> cityOfCurrentLocation;
    Promise<City> city;
    Promise<List<Exibit>> exibits;
    Promise<List<Hot>> hots;

    /**
     * Chains a location lookup for this activity into a network-first query for the nearest city,
     * keeping the first match.
     */
    Promise<City> getCityOfCurrentLocation() {
        if (cityOfCurrentLocation == null) {
            cityOfCurrentLocation = new LocationPromise(this).then(new PromiseCallback<AVGeoPoint, City>() {
                @Override
                public Promise<City> processResult(AVGeoPoint result) throws Exception {
                    return City.queryNearestTo(result).useNetworkFirst().first();
                }
            });
        }
        return cityOfCurrentLocation;
    }

    Promise<List<City>> getCities() {
        if (cities == null) {
            cities = City.query().useNetworkFirst().all();
        }
        return cities;
    }

    /**
     * The callback passed to fail takes the first city of the full list, so a failed location
     * lookup with cities [A, B] yields A, and an empty list yields null.
     */
    Promise<City> getCity() {
        if (city == null) {
            city = getCityOfCurrentLocation().fail(new PromiseCallback<PromiseException, City>() {
                @Override
                public Promise<City> processResult(PromiseException result) throws Exception {
                    return getCities().then(new PromiseCallback<List<City>, City>() {
                        @Override
                        public Promise<City> processResult(List<City> result) throws Exception {
                            return Promise.fulfilled(result.size() == 0 ? null : result.get(0));
                        }
                    });
                }
            });
        }
        return city;
    }

    /**
     * Before any city is set this waits on getCity; afterwards it queries currentCity directly,
     * and the cached promise stays tied to that city until onRefresh or clearCurrentContent resets
     * it.
     */
    Promise<List<Exibit>> getExibits() {
        if (exibits == null) {
            if (currentCity == null) {
                exibits = getCity().then(new PromiseCallback<City, List<Exibit>>() {
                    @Override
                    public Promise<List<Exibit>> processResult(City result) throws Exception {
                        return Exibit.queryInCity(result).useNetworkFirst().all();
                    }
                });
            } else {
                exibits = Exibit.queryInCity(currentCity).useNetworkFirst().all();
            }
        }
        return exibits;
    }

    /**
     * Same two paths as getExibits, for the featured pages of the city.
     */
    Promise<List<Hot>> getHots() {
        if (hots == null) {
            if (currentCity == null) {
                hots = getCity().then(new PromiseCallback<City, List<Hot>>() {
                    @Override
                    public Promise<List<Hot>> processResult(City result) throws Exception {
                        return Hot.queryInCity(result).useNetworkFirst().all();
                    }
                });
            } else {
                hots = Hot.queryInCity(currentCity).useNetworkFirst().all();
            }
        }
        return hots;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        startService(new Intent(this, AudioService.class));
        mainList = (ListView) findViewById(R.id.mainList);
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's own adapter counts the heading item, and still holds the rows shown
                // while a new city's exhibits load.
                Exibit exibit = (Exibit) ((Map<?, ?>) parent.getItemAtPosition(position)).get("object");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("demo.example://player/" + exibit.getObjectId()));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
            }
        });
        // Inflated against the list for its layout params but not attached, then added as a
        // non-selectable header here, before reloadTable ever sets an adapter.
        hotsFlipper = (HotViewFlipper) getLayoutInflater().inflate(R.layout.hotview_flipper, mainList, false);
        hotsFlipper.initOnViewFlipperListener();
        mainList.addHeaderView(hotsFlipper, null, false);
        mainList.addFooterView(getLayoutInflater().inflate(R.layout.main_list_footer, mainList, false), null, false);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresher);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.tint));
        swipeLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_dark);
        cityView = (Spinner) findViewById(R.id.citySpinner);
        // The city, table and featured-page loads all start now and share the cached getCity
        // promise, so the location lookup runs once.
        setCity();
        reloadTable();
        reloadHots();
        myguideButton = (ImageView) findViewById(R.id.myguideButton);
        myguideButton.bringToFront();
        checkUpdate();
    }

    /**
     * Asks for a newer app version; if one arrives, it shows a confirm dialog naming that version
     * and opens the file's URL only after the user confirms.
     */
    private void checkUpdate() {
        AndroidVersion.queryNewer().first().then(new PromiseVoidCallback<AndroidVersion>() {
            @Override
            public void handleResult(final AndroidVersion result) throws Exception {
                MessageBox.confirm(HomeActivity.this, "有可用的更新（版本：" +
                        result.getVersionName() +
                        "），是否下载更新？"
                ).then(new PromiseVoidCallback<Void>() {
                    @Override
                    public void handleResult(Void v) throws Exception {
                        Intent i = new Intent(Intent.ACTION_VIEW, result.getFile().getUrl());
                        startActivity(i);
                    }
                });
            }
        });
    }

    /**
     * loadCities is called before the city is resolved, and the selection waits for the city list,
     * so that cityList is filled when the selection is set.
     */
    private void setCity() {
        loadCities();
        // Once the city is known, this waits on the same cached city list that loadCities fills
        // from, then moves the spinner to that city.
        getCity().then(new PromiseCallback<City, Object>() {
            @Override
            public Promise<Object> processResult(final City result) throws Exception {
                return getCities().then(new PromiseCallback<List<City>, Object>() {
                    @Override
                    public Promise<Object> processResult(List<City> cities) throws Exception {
                        if (cityList != null) {
                            // Relies on City equality to find the resolved city in the list loaded
                            // from the same cached promise.
                            int pos = cityList.indexOf(result);
                            cityView.setSelection(pos);
                            // Records the city without reloading, because onCreate already started
                            // the table and featured-page loads for it.
                            setCurrentCity(result);
                        }
                        return null;
                    }
                });
            }
        });
    }

    private void loadCities() {
        getCities().then(new PromiseCallback<List<City>, Object>() {
            @Override
            public Promise<Object> processResult(List<City> result) throws Exception {
                // Builds the display names in the same order as cityList, keeping spinner
                // positions and list indexes aligned.
                String[] cities = new String[result.size()];
                int pos = 0;
                for (City ci : result) {
                    cities[pos++] = ci.getName();
                    cityList.add(ci);
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(HomeActivity.this, R.layout.city_item, cities);
                adapter.setDropDownViewResource(R.layout.city_spinner_dropdown_item);
                cityView.setAdapter(adapter);
                cityView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Lets the first selection event, raised by the spinner itself, pass; later
                    // events are user picks, so picking position 2 sets cityList.get(2) and calls
                    // clearAndReload.
                    boolean isListenerLoaded = false;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // 防止spinner内部触发OnItemSelected
                        if (!isListenerLoaded) {
                            isListenerLoaded = true;
                        } else {
                            Log.d("", "onItemSelected:" + position);
                            City selected = cityList.get(position);
                            setCurrentCity(selected);
                            clearAndReload();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                return null;
            }
        });
    }


    private void setCurrentCity(City city) {
        currentCity = city;
    }

    /**
     * Refills data from the exhibit result; an existing adapter is told of the change and the
     * refresh indicator is stopped, while a missing adapter is built and set on the list.
     */
    private void reloadTable() {
        getExibits().then(new PromiseCallback<List<Exibit>, Object>() {
            @Override
            public Promise<Object> processResult(List<Exibit> result) throws Exception {
                if (!data.isEmpty()) {
                    // Cleared in place rather than replaced, so an adapter already bound to this
                    // vector sees the new rows through notifyDataSetChanged.
                    data.removeAllElements();
                }
                if (result != null && data.isEmpty()) {
                    for (Exibit e : result) {
                        HashMap<String, Object> item = new HashMap<String, Object>();
                        item.put("name", e.getName());
                        item.put("posterUrl", e.getPoster());
                        item.put("location", e.getLocation());
                        item.put("object", e);
                        data.add(item);
                    }
                }
                if (mainListAdapter != null) {
                    mainListAdapter.notifyDataSetChanged();
                    swipeLayout.setRefreshing(false);
                } else {
                    // Binds the keys by position to views: name to nameLabel, posterUrl to poster,
                    // and location to location.
                    mainListAdapter = new SimpleAdapter(HomeActivity.this,
                            data,
                            R.layout.main_list_item,
                            new String[]{"name", "posterUrl", "location"},
                            new int[]{R.id.nameLabel, R.id.poster, R.id.location});
                    mainListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                        @Override
                        public boolean setViewValue(final View view, Object data, String textRepresentation) {
                            if (view instanceof TextView) {
                                ((TextView) view).setText(textRepresentation);
                            } else if (view instanceof RoundedImageView && data instanceof File) {
                                // A recycled row may meanwhile show another exhibit's poster.
                                view.setTag(data);
                                ((File) data).image(HomeActivity.this.getCacheDir()).then(new PromiseCallback<Bitmap, Object>() {
                                    @Override
                                    public Promise<Object> processResult(Bitmap result) throws Exception {
                                        // Compares by identity with the File recorded when the row
                                        // was bound.
                                        if (view.getTag() == data) {
                                            ((RoundedImageView) view).setImageBitmap(result);
                                        }
                                        return null;
                                    }
                                });
                            } else {
                                return false;
                            }
                            return true;
                        }
                    });
                    mainList.setAdapter(mainListAdapter);
                }
                return null;
            }
        });
    }

    private void reloadHots() {
        // Kept so the answer can be checked against the hots field when it arrives.
        final Promise<List<Hot>> requested = getHots();
        requested.then(new PromiseCallback<List<Hot>, Object>() {
            @Override
            public Promise<Object> processResult(List<Hot> result) throws Exception {
                // An answer to a request that a city change has since cleared would add its pages
                // to the new city's.
                if (result != null && requested == hots) {
                    // Each featured entry becomes one full-size page whose bitmap loads in the
                    // background after the page is already added.
                    for (final Hot hot : result) {
                        final ImageView iv = new ImageView(HomeActivity.this);
                        hot.getImg().image(HomeActivity.this.getCacheDir()).then(new PromiseCallback<Bitmap, Object>() {
                            @Override
                            public Promise<Object> processResult(Bitmap result) throws Exception {
                                iv.setImageBitmap(result);
                                return null;
                            }
                        });
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (hot.getExibit() != null) {
                                    // Opens the player only for an exhibit whose id matches a row
                                    // now in data; with no match the click does nothing.
                                    for (Map<String, Object> eMap : data) {
                                        if (((Exibit) eMap.get("object")).getObjectId().equals(hot.getExibit().getObjectId())) {
                                            Exibit exibit = (Exibit) eMap.get("object");
                                            System.out.println(exibit.getName());
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("demo.example://player/" +
                                                            exibit.getObjectId()));
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            startActivity(intent);
                                        }
                                    }
                                } else if (hot.getUrl() != null) {
                                    System.out.println(hot.getUrl());
                                }
                            }
                        });
                        hotsFlipper.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Started after every page of this result has been added.
                    hotsFlipper.startHotFlipping();
                }
                return null;
            }
        });
    }

    private void clearCurrentContent() {
        // Resetting city makes getCity rebuild from the cached location and city-list promises, so
        // no new location lookup starts.
        city = null;
        exibits = null;
        hots = null;
        // Dropping the adapter makes the next reloadTable build one bound to the new data vector.
        mainListAdapter = null;
        hotsFlipper.removeAllViews();
        data = new Vector<Map<String, Object>>();
    }

    /**
     * Clearing comes first so the getters create fresh promises for the newly set currentCity.
     */
    private void clearAndReload() {
        clearCurrentContent();
        reloadHots();
        reloadTable();
    }

    @Override
    public void onRefresh() {
        // Only the exhibit promise is dropped, so the exhibits are queried again while the city
        // and featured pages stay cached; reloadTable then updates the existing adapter and ends
        // the refresh indicator.
        exibits = null;
        reloadTable();
    }
}
