/*
 * Builds the home-screen widget: a single layout whose root opens MainActivity and whose five
 * buttons each send MainService a start intent carrying its own boolean extra. It then asks the
 * service to push track details, and applies the same layout to each widget id the system passes
 * in.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import renvania.elite.music.R;

public class MainWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Any exception before the loop is swallowed, which leaves the widgets without their click
        // handlers for this update.
        try {
            Intent startIntent = new Intent(context, MainActivity.class);
            // Starts the launcher activity, bringing an existing task to the front, and tags the
            // launch with the extra "intent" = "startfromwidget".
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.putExtra("intent","startfromwidget");
            // Each PendingIntent gets its own request code (100 to 105). Intents to the same
            // component that differ only in extras count as equal, so with shared codes
            // FLAG_UPDATE_CURRENT would overwrite one button's extras with another's, and every
            // button would send the same command.
            PendingIntent startActivityIntent = PendingIntent.getActivity(context, 100, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent previousIntent = new Intent(context, MainService.class);
            previousIntent.putExtra("widprev",true);
            PendingIntent previousEvent = PendingIntent.getService(context, 101,previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent playPauseIntent = new Intent(context, MainService.class);
            playPauseIntent.putExtra("widpause",true);
            PendingIntent playPauseEvent = PendingIntent.getService(context, 102,playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent nextIntent = new Intent(context, MainService.class);
            nextIntent.putExtra("widnext", true);
            PendingIntent nextEvent = PendingIntent.getService(context, 103,nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent shuffleIntent = new Intent(context, MainService.class);
            shuffleIntent.putExtra("widshuffle", true);
            PendingIntent shuffleEvent = PendingIntent.getService(context, 104,shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent repeatIntent = new Intent(context, MainService.class);
            repeatIntent.putExtra("widrepeat", true);
            PendingIntent repeatEvent = PendingIntent.getService(context, 105, repeatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // One RemoteViews is built and shared by every widget instance, so all instances get
            // identical click wiring.
            RemoteViews widgetLayout = new RemoteViews(context.getPackageName(), R.layout.widget1layout);
            widgetLayout.setOnClickPendingIntent(R.id.widget1root, startActivityIntent);
            widgetLayout.setOnClickPendingIntent(R.id.widprev, previousEvent);
            widgetLayout.setOnClickPendingIntent(R.id.widpause, playPauseEvent);
            widgetLayout.setOnClickPendingIntent(R.id.widnext, nextEvent);
            widgetLayout.setOnClickPendingIntent(R.id.widshuffle, shuffleEvent);
            widgetLayout.setOnClickPendingIntent(R.id.widrepeat, repeatEvent);

            Intent fillDetailsIntent = new Intent(context, MainService.class);
            fillDetailsIntent.putExtra("widgetfilldetails",true);
            // Asks the service to push current track details to the widget. It is started on every
            // update, even when appWidgetIds is empty. A platform that refuses the start while the
            // app is in the background still lets the loop below wire the widgets.
            try {
                context.startService(fillDetailsIntent);
            } catch (Exception e) {
            }

            // An empty appWidgetIds array skips the loop; the details request above has still been
            // sent.
            for (int i = 0; i < appWidgetIds.length; i++) {
                appWidgetManager.updateAppWidget(appWidgetIds[i],widgetLayout);
            }
        }catch (Exception e){

        }
    }
}
