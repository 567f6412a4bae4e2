/*
 * Wires the home-screen widget's controls. Tapping the widget body opens MainActivity, and each
 * button starts MainService with its own boolean extra. One RemoteViews is pushed to every widget
 * id, and MainService is also started with a request to fill in the widget's details.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import renvania.elite.music.R;

public class Widget2 extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Built as a launcher start with task flags, and with an extra naming the widget as
            // the source.
            Intent appIntent = new Intent(context, MainActivity.class);
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            appIntent.setAction(Intent.ACTION_MAIN);
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            appIntent.putExtra("intent", "startfromwidget");
            // Each PendingIntent has its own request code, 100 to 105. Intents to the same service
            // that differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would fold
            // them into one.
            PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 100, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent prevInt = new Intent(context, MainService.class);
            prevInt.putExtra("widprev", true);
            PendingIntent prevIntent = PendingIntent.getService(context, 101, prevInt, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent playPauseInt = new Intent(context, MainService.class);
            playPauseInt.putExtra("widpause", true);
            PendingIntent playPauseIntent = PendingIntent.getService(context, 102, playPauseInt, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent nextInt = new Intent(context, MainService.class);
            nextInt.putExtra("widnext", true);
            PendingIntent nextIntent = PendingIntent.getService(context, 103, nextInt, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent shuffleInt = new Intent(context, MainService.class);
            shuffleInt.putExtra("widshuffle", true);
            PendingIntent shuffleIntent = PendingIntent.getService(context, 104, shuffleInt, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent repeatInt = new Intent(context, MainService.class);
            repeatInt.putExtra("widrepeat", true);
            PendingIntent repeatIntent = PendingIntent.getService(context, 105, repeatInt, PendingIntent.FLAG_UPDATE_CURRENT);

            // A single RemoteViews carries all six click bindings, because updateAppWidget
            // replaces the widget's views with this one.
            RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.widget1layout);
            updateView.setOnClickPendingIntent(R.id.widget1root, pendingAppIntent);
            updateView.setOnClickPendingIntent(R.id.widprev, prevIntent);
            updateView.setOnClickPendingIntent(R.id.widpause, playPauseIntent);
            updateView.setOnClickPendingIntent(R.id.widnext, nextIntent);
            updateView.setOnClickPendingIntent(R.id.widshuffle, shuffleIntent);
            updateView.setOnClickPendingIntent(R.id.widrepeat, repeatIntent);
            Intent intentUpdate = new Intent(context, MainService.class);
            intentUpdate.putExtra("widgetfilldetails2", true);
            // A platform that refuses the start while the app is in the background still lets
            // the widgets be wired below.
            try {
                context.startService(intentUpdate);
            } catch (Exception e) {
            }
            // An empty id array updates nothing.
            for (int i = 0; i < appWidgetIds.length; i++)
                appWidgetManager.updateAppWidget(appWidgetIds[i], updateView);
        } catch (Exception e) {
        }
    }
}
