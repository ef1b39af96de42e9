package svs.homepharmacy.homepharmacy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * On each start, posts a notification for every item whose date is not later than now.
 */
public class ServiceExperationDate extends Service {
	Integer tvId;
	private SQLiteDatabase database;
	ExternalDbOpenHelper dbOpenHelper;
	NotificationManager nm;
	
	
	Date date = new Date();
	SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
	String currentdate;
	
	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		dbOpenHelper = new ExternalDbOpenHelper(this, MainActivity.DB_NAME);
   		database = dbOpenHelper.openDataBase();

		// Builds currentdate as yyyyMMdd for 30 days ahead.
		Calendar c = Calendar.getInstance();
		// устанавливаем дату на 30 дней вперёд
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, 30);
		// преобразуем в формат yyyyMMdd
		date = c.getTime();
		currentdate = format.format(date);
		// Reorders the "dd/MM/yyyy" text by index: chars 6 onward give the year, 3 to 5 the month,
		// and 0 to 2 the day.
		currentdate=currentdate.substring(6)+currentdate.substring(3,5)+currentdate.substring(0,2);

	  }

	/**
	 * The query compares the date column with milliseconds since the epoch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// получаем текущую дату
		Calendar curDate = Calendar.getInstance();
		// выбираем записи из БД по сроку годности
		Cursor c = database.rawQuery(" select name, _id from item as i "+
						" where  date<="+curDate.getTimeInMillis(), null);
		// Для каждой записи посылаем уведомление
		if (c != null)
		        if (c.moveToFirst()) {
		            do {
		            	// tvId is overwritten for each row before sendNotif reads it to build that
		            	// row's intent.
		            	tvId = c.getInt (c.getColumnIndex(MainActivity.ITEM_ID));
		            	sendNotif(c.getString(c.getColumnIndex(MainActivity.ITEM_NAME)));
		} while (c.moveToNext());
        }
		c.close();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void sendNotif(String name) {
		// иконка будет показываться в строке состояния
		int icon = R.drawable.icon;
		// текст, который появляется в строке состояния
		CharSequence tickerText = "Проверьте срок годности";
		// время создания
		long when = System.currentTimeMillis();
		// заголовок и текст уведомления
		CharSequence contentTitle = "Срок годности";
		CharSequence contentText = "Заканчивается срок годности у " + name;
		// Готовим намерение для открытия записи
		Intent notificationIntent = new Intent(this, EditItem.class);
		// tvId stays null only if no row has been read yet.
		if (tvId!=null) {
			notificationIntent.putExtra(MainActivity.tvId_name, String.valueOf(tvId));
		}else {
			notificationIntent.putExtra(MainActivity.tvId_name, "0");
		}

		// ассоциируем намерение с ожиданием; the item's id as request code keeps each row's intent apart
		PendingIntent contentIntent = PendingIntent.getActivity(this, tvId,
				notificationIntent, 0);

		// Создаем уведомление
		Notification notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(tickerText)
				.setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).build();
	    notification.flags=Notification.FLAG_AUTO_CANCEL;
	    // The item's id is the notification's id, so each expired row keeps its own notification.
	    nm.notify(tvId, notification);  
		
	}

}
