package cc.dormerex.lib_weight;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Holds the application for the saved scale MAC; init is called once at start.
 */
public class WeightHelper {
  private static Application sApplication;

  public static void init(Application application) {
    sApplication = application;
  }

  public static Application getApplication() {
    return sApplication;
  }

  public static WeightFactory getWeightFactory(AppCompatActivity activity) {
    return new WeightFactory(activity);
  }
}
