/*
 * A banner view that fetches one ad as JSON over HTTP on a worker thread, shows its title and text
 * over an image and opens its link when tapped. It shows content from the layout attributes
 * instead when the ad host does not resolve or the reply cannot be parsed. Attaching builds the
 * child views and registers a connectivity receiver. After that, becoming visible or a
 * connectivity broadcast calls loadAd while no ad has loaded, and each parsed ad schedules the
 * next loadAd after refreshDelay. The mInitialized flag gates loadAd, so initializeView must run
 * first, and mHasAdLoaded stops both the fallback and further triggers once an ad shows.
 */
package io.fennovo.library.widget.adview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.flaviofaria.kenburnsview.KenBurnsView

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONException
import org.json.JSONObject

class AdView constructor(context: Context, attrs: AttributeSet): FrameLayout(context, attrs, 0) {
    /**
     * Holds the scaleType attribute, or -1 when it is absent; -1 selects a KenBurnsView, and any
     * other value is used as an ordinal of ImageView.ScaleType.
     */
    var imageStyle: Int = 0
    /**
     * Set by initializeView and cleared on detach; loadAd does nothing while it is false.
     */
    var mInitialized: Boolean = false
    /**
     * Set after a server ad is shown and reset on every attach.
     */
    var mHasAdLoaded: Boolean = false

    /**
     * Milliseconds, since it is passed to postDelayed; the default of 1800000 is 30 minutes.
     */
    var refreshDelay: Int = 0
    var textColor: Int = 0
    var colorBackground: Int = 0
    var fallbackTextTitle: String? = null
    var fallbackTextBody: String? = null
    var fallbackLink: String? = null
    var fallbackDrawable: Drawable? = null

    lateinit var imageView: ImageView
    lateinit var textView: TextView

    var connectivityReceiver: ConnectivityReceiver? = null
    var client: OkHttpClient? = null

    init {
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.scaleType)).let {
            // Index 0 because the requested array holds only scaleType.
            imageStyle = it.getInt(0, -1)
            it.recycle()
        }

        context.obtainStyledAttributes(attrs, R.styleable.AdView, 0, 0).let {
            fallbackTextTitle = it.getString(R.styleable.AdView_fallbackTextTitle)
            fallbackTextBody = it.getString(R.styleable.AdView_fallbackTextBody)
            fallbackLink = it.getString(R.styleable.AdView_fallbackLink)
            fallbackDrawable = it.getDrawable(R.styleable.AdView_fallbackImage)
            refreshDelay = it.getInt(R.styleable.AdView_refreshDelay, 1800000)
            textColor = it.getColor(R.styleable.AdView_textColor, Color.WHITE)
            // An alpha of 178 out of 255 gives black at about 70% opacity.
            colorBackground = it.getColor(R.styleable.AdView_textBackgroundColor, Color.argb(178, 0, 0, 0))
            it.recycle()
        }
    }

    /**
     * Picks a banner height from the screen height in dp and returns it in pixels. For example,
     * 2000 px at density 2.75 is about 727 dp, so the height is 72 dp; above 400 up to 720 dp
     * gives 50, and 400 dp or less gives 32.
     */
    private val bannerHeight: Int
        get() {
            val displayMetrics = context.resources.displayMetrics
            val heightDp = displayMetrics.heightPixels / displayMetrics.density
            val height = if (heightDp > 400f && heightDp <= 720f) {
                50
            } else if (heightDp > 720f) {
                72
            } else {
                32
            }
            return dp2px(height)
        }

    /**
     * A blocking call that returns the response body as text and throws IOException on network
     * failure, so it is only called from loadAd's worker thread.
     */
    @Throws(IOException::class)
    fun doGetRequest(url: String): String {
        // Two loads may run at once; only one of them builds the client and its cache.
        synchronized(this) {
            if (client == null) {
                val cacheDirectory = File(context.cacheDir, "http-cache")
                val builder = OkHttpClient.Builder()
                // Responses are cached in up to 10 MiB under cacheDir/http-cache.
                builder.cache(Cache(cacheDirectory, 10 * 1024 * 1024))
                client = builder.build()
            }
        }

        val requestBuilder = Request.Builder()
        // A max-stale of 60 seconds lets the cache answer with a response up to one minute past
        // its expiry.
        val cacheControl = CacheControl.Builder()
            .maxStale(TimeUnit.MINUTES.toSeconds(1).toInt(), TimeUnit.SECONDS)
            .build()

        requestBuilder.cacheControl(cacheControl)
        requestBuilder.url(url)

        // The use block closes the response once the body has been read.
        client!!.newCall(requestBuilder.build()).execute().use { return it.body!!.string() }
    }

    /**
     * The result is truncated, so 4 dp at density 2.625 gives 10.5 and then 10 px.
     */
    fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Builds the children only once per attach and reads the layoutParams that the parent has
     * already set.
     */
    fun initializeView() {
        if (mInitialized) return

        val height = bannerHeight
        layoutParams.height = height
        // Assigning the params back makes the view apply the new height through a layout request.
        layoutParams = layoutParams

        // Clears the children from an earlier attach so that re-attaching does not stack
        // duplicates.
        this.removeAllViews()
        imageView = (if (imageStyle == -1) KenBurnsView(context) else ImageView(context)).also {
            if (imageStyle != -1) {
                it.scaleType = ImageView.ScaleType.values()[imageStyle]
            }
            // Both children stay hidden until updateViews or showFallback shows them.
            it.visibility = View.INVISIBLE
            it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            addView(it)
        }

        val textPadding = dp2px(4)
        textView = TextView(context).also {
            it.visibility = View.INVISIBLE
            it.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END
            )
            it.setBackgroundColor(colorBackground)
            it.setTextColor(textColor)
            it.setPadding(textPadding, textPadding, textPadding, textPadding)
            addView(it)
        }

        mInitialized = true
    }

    /**
     * Resolves the ad host through DNS as a reachability check; the lookup blocks, and only an
     * UnknownHostException maps to false.
     */
    fun isInternetAvailable(): Boolean {
        try {
            val ipAddr = InetAddress.getByName("ota.adhost.example")
            return ipAddr != null && "" != ipAddr.toString()

        } catch (e: UnknownHostException) {
            return false
        }
    }

    @Synchronized
    fun loadAd() {
        if (!mInitialized) return

        val displayMetrics = context.resources.displayMetrics
        val height = bannerHeight
        // The size is the screen width in pixels by the banner height in pixels, for example
        // 1080x198 for 72 dp at density 2.75.
        val requestUrl = "https://ota.adhost.example" +
                "/ads/get?type=banner" +
                "&app=${context.packageName}" +
                "&size=${displayMetrics.widthPixels}x$height" +
                "&density=${displayMetrics.density}" +
                "&model=${Build.MODEL}" +
                "&brand=${Build.MANUFACTURER}" +
                "&lang=${Locale.getDefault().language}"

        // The network work runs off the main thread, and every view change is posted back to the
        // UI thread.
        Thread(Runnable {
            try {
                if (isInternetAvailable()) {
                    val data = doGetRequest(requestUrl)
                    post {
                        try {
                            updateViews(data)
                            mHasAdLoaded = true
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            showFallback()
                        }
                    }
                } else {
                    post { showFallback() }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }).start()
    }

    /**
     * Throws JSONException for empty input, a missing or false success flag, or missing keys, and
     * loadAd turns that into the fallback. Only a successful parse schedules the next refresh, so
     * one failure ends the refresh chain.
     */
    @Throws(JSONException::class)
    fun updateViews(json: String?) {
        if (TextUtils.isEmpty(json)) throw JSONException("Empty data provided")
        JSONObject(json!!).also {
            if (it.optBoolean("success", false)) {
                it.getJSONObject("data").also { data ->
                    updateViews(
                        data.getString("title"),
                        data.getString("text"),
                        data.getString("image"),
                        data.getString("link")
                    )
                }
                postDelayed({ loadAd() }, refreshDelay.toLong())
            } else {
                throw JSONException("No data from server")
            }
        }
    }

    /**
     * Called by both the ad path and the fallback path; a null image skips Glide, which lets
     * showFallback load its own image.
     */
    fun updateViews(title: String?, text: String?, image: String?, link: String?) {
        textView.text = Html.fromHtml("<b>$title</b> - $text")
        image?.run {
            Glide.with(context)
                .load(this)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)
        }
        link?.run {
            val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(this))
            // The listener is set on the whole banner and replaces any earlier one.
            setOnClickListener { context.startActivity(linkIntent) }
        }
        imageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
    }

    fun showFallback() {
        // Once a server ad is shown, a later failed refresh leaves it in place.
        if (mHasAdLoaded) return

        updateViews(fallbackTextTitle, fallbackTextBody, null, fallbackLink)
        // In the layout preview the asset is decoded directly, with dark gray shown if it cannot
        // be opened.
        if (isInEditMode) {
            try {
                imageView.background = Drawable.createFromStream(
                    resources.assets.open("fallback-image.jpg"),
                    null
                )
            } catch (e: IOException) {
                imageView.setBackgroundColor(Color.DKGRAY)
            }
        } else {
            Glide.with(context)
                .load(fallbackDrawable ?: Uri.parse("file:///android_asset/fallback-image.jpg"))
                .into(imageView)
        }

        imageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting the flag lets a re-attached view load a fresh ad.
        mHasAdLoaded = false

        if (isInEditMode) {
            // FIT_CENTER is forced in the preview, so a plain ImageView is used there instead of a
            // KenBurnsView.
            imageStyle = ImageView.ScaleType.FIT_CENTER.ordinal
            initializeView()
            showFallback()
        } else {
            initializeView()
            // Registered on each attach and unregistered in onDetachedFromWindow.
            connectivityReceiver = ConnectivityReceiver()
            context.registerReceiver(
                connectivityReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            )
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver)
            connectivityReceiver = null
        }
        // While this is false, a still-pending delayed loadAd returns at once, and the next attach
        // rebuilds the children.
        mInitialized = false
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Becoming visible starts a load whenever no ad has loaded yet.
        if (!mHasAdLoaded && getVisibility() == View.VISIBLE) {
            loadAd()
        }
    }

    inner class ConnectivityReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each connectivity broadcast retries the load while no ad has loaded and the view is
            // visible.
            if (!mHasAdLoaded && visibility == View.VISIBLE) {
                loadAd()
            }
        }
    }
}
