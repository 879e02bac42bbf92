package com.galrino.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Отдельный поток для загрузки, сохранения и разворачивания из ресурсов плей-листов.
 * Листы хранятся в виде файла и в виде объекта в памяти.
 * В наличии один текущий лист.
 */
public class Audio461621_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives any one service instance and getCurrentPlaylist works while
	 * the service is stopped.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;

	public Audio461621_PlaylistManager() {
		// IntentService runs onHandleIntent for one intent at a time on a single worker thread
		// named with this string, so LOAD, EXPAND and SAVE never overlap. onStartCommand and
		// onDestroy run on the main thread.
		super(Audio461621_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.acc.Audio461621.PlaylistManager.action.LOAD", null, context,
				Audio461621_PlaylistManager.class);
		// loadPlaylist checks age only when the limit is positive, so the 0 below accepts a file
		// of any age. An intent without this extra gets one day (86 400 000 ms) instead.
		intent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", filename);
		// Без ограничения возраста файла.
		intent.putExtra("com.example.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Чтение статуса менеджера
	 * 
	 * @param context
	 *            - context, который позволяет получить доступ к статусу.
	 * @return ид последнего статуса.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Получаем доступ к preferences.
		SharedPreferences preferences = context.getSharedPreferences("com.example.acc.Audio461621.PlaylistManager",
				Context.MODE_PRIVATE);
		// Если найдены preferences, то читаем в них ид статуса.
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name, as updateStatus writes; any other
			// string makes valueOf throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Получить префикс действий менеджера.
	 * 
	 * @return префикс действий.
	 */
	public static String getActionPrefix() {
		// Every action and broadcast action string used here starts with this prefix.
		return "com.example.acc.Audio461621.PlaylistManager.";
	}

	/**
	 * Сохранение объекта плейлиста.
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio461621_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Сохранение плей-листа в файле.
	 * 
	 * @param playlist
	 *            Плей-лист.
	 * @param filename
	 *            Имя файла плей-листа.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Если имя файла не пустое и объект плей-листа не пустой.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Идёт сохранение.
			updateStatus(PlaylistStatus.SAVING);
			// Создание чтеца / писателя.
			loader = new Playlist.PlaylistLoader(playlist);
			// Если чтец создан.
			if (loader != null) {
				// An IOException falls through to the ERROR_SAVING path below; only success
				// returns early.
				try {
					// Попытка сохранения.
					loader.writeFile(this, filename);
					// Устанавливаем статус "сохранён".
					updateStatus(PlaylistStatus.SAVED);
					// Готовим интент для отправки сообщения.
					Intent intent = new Intent();
					intent.setAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", filename);
					// Отправляем сообщение в бродкаст.
					broadcastManager.sendBroadcast(intent);
					// Завершаем работу.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Устанавливаем статус "ошибка сохранения".
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// Отправляем сообщение об ошибке.
		broadcastError(filename, null);
	}

	/**
	 * Обновление статуса.
	 * 
	 * @param newStatus
	 *            новый статус для записи в preferences.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		// Сохранение статуса в переменной.
		status = newStatus;
		// Получением доступ к preferences.
		SharedPreferences preferences = getSharedPreferences("com.example.acc.Audio461621.PlaylistManager",
				Context.MODE_PRIVATE);
		// Если удалось получить preferences, то.
		if (preferences != null) {
			// Получаем преференс редактор.
			SharedPreferences.Editor editor = preferences.edit();
			// Если редактор получен.
			if (editor != null) {
				// Сохранение статуса.
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Отправка бродкаста с информацией об ошибке загрузки, сохранения или разворачивания плейлиста.
	 * 
	 * @param filename
	 *            - имя файла, с которым связана ошибка, или null.
	 * @param playlistId
	 *            - ид плейлиста, с которым связана ошибка, или null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Готовим интент для отправки сообщения.
		Intent intent = new Intent();
		// The STATUS extra carries whatever updateStatus set last, so callers set the error status
		// before calling this.
		intent.setAction("com.example.acc.Audio461621.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Записываем в сообщение статус.
		intent.putExtra("com.example.acc.PlaylistManager.extra.STATUS", status.name());
		// Записываем имя файла.
		if (filename != null) {
			intent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", filename);
		}
		// Записываем ид плей-листа.
		if (playlistId != null) {
			intent.putExtra("com.example.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Отправка сообщения.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null until a load, an expansion or setCurrentPlaylist supplies a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Идёт ли разворачивание.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Идёт ли загрузка или разворачивание.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Идёт ли сохранение или разворачивание.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as both loading and saving, so either query reports the service busy
		// during it.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Получение BroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Уничтожение.
	 */
	@Override
	public void onDestroy() {
		// Если в данный момент не выполняется сохранение и чтец работает, то
		// посылаем ему команду остановки.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish writing the file.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
		}
		// Если разворачивание не завершено, то отменяем его.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Обработка интента.
	 * 
	 * @param intent
	 *            - интент с соответствующим для обработки action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Если интент не равен null.
		if (intent != null) {
			// Получаем действие.
			final String action = intent.getAction();
			// Загрузка плей-листа из файла.
			if ("com.example.acc.Audio461621.PlaylistManager.action.LOAD".equals(action)) {
				// Устанавливаем статус "загрузка".
				updateStatus(PlaylistStatus.LOADING);

				// Имя файла плей-листа.
				final String filename = intent.getStringExtra("com.example.acc.PlaylistManager.extra.FILENAME");
				// Максимальный возраст файла плейлиста, по умолчанию сутки. Если граница не положительная,
				// то считаем, что граница не задана.
				final long maxAgeMillisecs = intent.getLongExtra("com.example.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// Если имя файла не пустое.
				if (filename != null && !"".equals(filename)) {
					// Загрузка плейлиста из файла с учётом возрастной границы.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Если обработка отменена, то устанавливаем статус "загрузка отменена",
					// отправляем сообщение об ошибке и выходим.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// A cancel flagged during the read overrides whatever status loadPlaylist
						// set.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// Если объект плейлиста создан.
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.example.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}

					// Плейлист не загружен (не найден, устарел или ошибка чтения).
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
					// apart.
					notLoadedIntent.putExtra("com.example.acc.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.example.acc.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				// Пустое имя файла.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Разворачивание текущего плей-листа из ресурсов.
			if ("com.example.acc.Audio461621.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// A local copy, because setCurrentPlaylist can replace the static field from
				// another thread.
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					boolean saveAfterExpanding = false;
					// Each of the four ids must be supplied; an absent extra gives 0, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.example.acc.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.example.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.example.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.example.acc.PlaylistManager.extra.FILENAME");
					// A missing FILENAME passes this check; savePlaylist then rejects the null
					// name and reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra("com.example.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						saveAfterExpanding = true;
					}
					Playlist playlist;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the work starts, so onStartCommand and
							// onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.source = current.source;
								currentExpander.options = current.options;
								currentExpander.info = current.info;
								currentExpander.extras = current.extras;
								playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after build, so a cancel during expand gives CANCELLED_EXPANDING
					// even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.example.acc.Audio461621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.example.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// savePlaylist sets SAVED or ERROR_SAVING, so the final status
							// reflects the save, though PLAYLIST_EXPANDED was already sent.
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Сохранение текущего плей-листа.
			if ("com.example.acc.Audio461621.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.example.acc.PlaylistManager.extra.FILENAME"));
				return;
			}
			// Действие CANCEL обрабатывается в onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Если интент не пуст и требуется остановить обработку.
		if (intent != null && "com.example.acc.Audio461621.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Флаг отмены.
			cancelled = true;
			// Остановка чтеца.
			if (loader != null) {
				// Посылаем команду завершения работы.
				loader.command = Playlist.PlaylistLoader.LoaderCommand.CANCEL;
			}
			// Остановка разворачивания плейлиста.
			if (expander != null) {
				expander.cancel();
			}
			// Самоуничтожение.
			stopSelf();
		}
		// CANCEL is still queued by super; onHandleIntent matches no action for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Загрузка плей-листа из файла.
	 * 
	 * @param filename
	 *            Имя файла плей-листа.
	 * @param maxAgeMillisecs
	 *            Если разница между текущей и сохранённой датами больше порогового значения, то плей-лист не используется.
	 *            Порог в миллисекундах.
	 * @return Плей-лист.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Создание чтеца.
		loader = new Playlist.PlaylistLoader();
		// Если чтец создан.
		if (loader != null) {
			try {
				// Текущее время.
				long now = System.currentTimeMillis();
				// Чтение плей-листа из файла.
				loader.readFile(this, filename);
				// Если чтение отменено или не удалось, то завершаем работу (при ошибке - статус "ошибка загрузки").
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Если задана граница свежести и она положительная.
				if (maxAgeMillisecs > 0L) {
					// Вычисление времени, прошедшего с даты сохранения.
					long age = now - loader.timestamp;
					// Если дата сохранения в будущем или прошло больше границы свежести, то завершение.
					if (age < 0L || age > maxAgeMillisecs) {
						// Устанавливаем статус "устарел".
						updateStatus(PlaylistStatus.STALE);
						// Завершаем метод.
						return playlist;
					}
				}
				// Инициализируется объект плейлиста.
				playlist = loader.createPlaylist(this);
				// Установили статус "все готово".
				updateStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent runs its cancellation check and
				// assigns currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Установили статус "не найден".
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Установили статус "ошибка загрузки".
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
