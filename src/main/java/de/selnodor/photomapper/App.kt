/*
 * Application subclass that starts Koin at launch, registering the preferences, a billing
 * processor factory, a Room database with its DAO, a Geocoder, the media repository and the map
 * view model, then sets up crash reporting. The lazy settings object is shared by the Koin single
 * and initCrashReporting.
 */
package de.selnodor.photomapper

import android.content.Context
import android.location.Geocoder
import androidx.multidex.MultiDexApplication
import androidx.room.Room
import com.anjlab.android.iab.v3.BillingProcessor
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import de.selnodor.photomapper.helpers.Constants
import de.selnodor.photomapper.settings.AppPreferences
import de.selnodor.photomapper.settings.MediaDatabase
import de.selnodor.photomapper.settings.MediaRepo
import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.Kit
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

/**
 * Access settings from whatever context:
 * `App.getInstance(context).settings`
 */
class App : MultiDexApplication() {

    /**
     * Built on first access, so every caller, Koin included, gets this same AppPreferences
     * instance.
     */
    val settings by lazy {
        AppPreferences(this)
    }

    companion object {
        /**
         * Casts the application context, so this throws ClassCastException if the manifest names
         * another Application class.
         */
        fun getInstance(ctx: Context) =
                ctx.applicationContext as App
    }

    private fun initCrashReporting() {
        // Only kits whose setting is on are added; with both off, Fabric.with gets an empty list.
        val kits = mutableListOf<Kit>()

        if (settings.isTrackingEnabled)
            kits.add(Answers())

        if (settings.isCrashlyticsEnabled)
            kits.add(Crashlytics())

        Fabric.with(this@App, *kits.toTypedArray())
    }

    override fun onCreate() {
        super.onCreate()

        startKoin {
            androidContext(this@App)

            modules(module {
                single { settings }
                // the activity is handed over as the first definition parameter
                factory { (activity: MainActivity) ->
                    BillingProcessor(
                            activity,
                            Constants.encodedValue1,
                            Constants.encodedValue2,
                            activity
                    )
                }

                single {
                    // allowMainThreadQueries stops Room from throwing when DAO calls run on the UI
                    // thread.
                    Room.databaseBuilder(androidContext(), MediaDatabase::class.java, "media_db")
                            .allowMainThreadQueries()
                            .build()
                }
                single { Geocoder(androidContext()) }
                // The DAO comes from the database single, so both share one connection.
                single { get<MediaDatabase>().mediaDao }
                single {
                    // Both get() calls are resolved by type from the definitions above.
                    MediaRepo(
                            androidContext().contentResolver,
                            get(),
                            get()
                    )
                }
                // Each ViewModel gets the single MediaRepo defined above.
                viewModel { MapViewModel(get()) }
            })
        }



        // Runs after startKoin, once settings have been read.
        initCrashReporting()
    }


}
