/*
 * Android UI helpers for an app screen layer: colour parsing, guarded progress and message
 * dialogs, compound drawables, dp/px conversion, text escaping, an exercise-info dialog with tabs,
 * a member header bound from JSON, and locale setup. Most methods are static and stateless. Three
 * pieces of shared state link them. The static customDialog must be created by getCustomDialog
 * before showMessageDialog fills and shows it. rotationChoosen caches the first orientation
 * decision for the whole process. getLocale reads RestClient.lang, and both setAppLocale and the
 * exercise dialog apply the result to the activity resources.
 */
package com.syrevan.FMFitnessMove.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.FMFitnessMove.MediaFullScreen;
import com.syrevan.FMFitnessMove.R;
import com.syrevan.FMFitnessMove.VirtualGymTrainingPlanHistoryActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutUtilities {
	/**
	 * Returns whole weeks between the two dates, truncated toward zero. For example, an end date
	 * 20 days after the start gives 20 / 7 = 2. The result is negative when the end date comes
	 * before the start.
	 */
	public static Long diferenceInWeeks(Date dataFim, Date dataInicio) {
		final Long different = dataFim.getTime() - dataInicio.getTime();

		// toDays drops any partial day, and the integer division by 7 then drops any partial week,
		// so 13 days 23 hours gives 1.
		return TimeUnit.MILLISECONDS.toDays(different) / 7;

	}

	/**
	 * Shared by getCustomDialog, which replaces it on each call, and showMessageDialog, which
	 * fills and shows whichever dialog was created last.
	 */
	static Dialog customDialog;
	public static int languageProduction = 0;

	/**
	 * Accepts only the CSS-like forms "rgb(r, g, b)" and "rgba(r, g, b, a)", where a is a fraction
	 * from 0 to 1. Any other text, a parse failure, or too few components falls through to opaque
	 * black.
	 */
	public static int getColorFromString(String dataColor) {
		try {
			if (dataColor.contains("rgb(")) {
				// Strips the prefix and the closing bracket, splits on commas, and removes spaces.
				// For example, "rgb(255, 0, 0)" becomes ["255","0","0"], which gives pure red.
				String[] rgb = dataColor.replace("rgb(", "").replace(")", "").split(",");
				String r = rgb[0].replace(" ", "");
				String g = rgb[1].replace(" ", "");
				String b = rgb[2].replace(" ", "");
				return Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
			} else if (dataColor.contains("rgba(")) {
				String[] rgba = dataColor.replace("rgba(", "").replace(")", "").split(",");
				String r = rgba[0].replace(" ", "");
				String g = rgba[1].replace(" ", "");
				String b = rgba[2].replace(" ", "");
				String a = rgba[3].replace(" ", "");
				// The alpha fraction is scaled to 0..255 and truncated, so "rgba(0,0,0,0.5)" gives
				// alpha (int) 127.5 = 127.
				return Color.argb((int) (Float.parseFloat(a) * 255), Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for unrecognised formats and for any exception caught above.
		return Color.BLACK;
	}

	/**
	 * Dismisses only when both arguments are non-null, the dialog is showing, and the activity is
	 * not finishing. Otherwise it does nothing. A dismiss failure is printed and swallowed.
	 */
	public static void dismissProgressDialog(Activity activity, ProgressDialog progressDialog) {
		if (activity != null) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					if (!activity.isFinishing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
	}

	/**
	 * Shows a non-cancelable alert at most once per distinct combination of id, title and message,
	 * and records the day it was first shown in a private preferences file. Before checking, it
	 * removes other stored message keys whose date is 30 or more days old, so old records do not
	 * pile up.
	 */
	public static void showAlertDialogMessageOneTime(Activity activity, String idRegisto, String titulo, String mensagem) {
		SharedPreferences sp = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String dataAtual = sdf.format(new Date());
		// The key embeds the full title and message, so any change in the text counts as a new
		// message and is shown again.
		String key = "RESERVATION_MESSAGES_" + idRegisto + "_" + titulo + "_" + mensagem;

		// The current key is skipped during pruning, so a message that was already shown stays
		// suppressed for as long as its key exists. For example, an entry saved 31 days ago is
		// removed, while one saved 29 days ago is kept.
		try {
			Map<String, ?> allEntries = sp.getAll();
			for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
				String chave = entry.getKey();
				if (chave.contains("RESERVATION_MESSAGES_")) {
					if (!chave.equals(key)) {
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.DAY_OF_MONTH, -30);
						// If any matching entry holds a value that cannot be parsed as yyyy-MM-dd,
						// the exception leaves the loop, and the remaining entries are not pruned
						// on this call.
						Date dataGuardadaMaisAntiga = sdf.parse(sp.getString(chave, ""));
						if (dataGuardadaMaisAntiga != null) {
							if (dataGuardadaMaisAntiga.getTime() <= calendar.getTime().getTime()) {
								sp.edit().remove(chave).apply();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Pruning runs before this check, so the early return for an already-shown message still
		// cleans up other records.
		if (sp.contains(key)) {
			return;
		}

		// The date is saved before the dialog is built, so a failure while showing it still counts
		// as shown.
		sp.edit().putString(key, dataAtual).apply();

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle(titulo);
			builder.setMessage(mensagem);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.create().show();
		} catch (Exception ignore) {

		}
	}

	/**
	 * Orientation chosen by correctRotation on its first successful call and then reused for every
	 * later activity. Null means it has not been decided yet.
	 */
	public static Integer rotationChoosen = null;

	/**
	 * Locks the activity to one orientation. The decision is based on the screen size of the first
	 * activity passed in and is cached in rotationChoosen.
	 */
	public static void correctRotation(Activity activity) {
		if (activity == null) {
			return;
		}
		try {
			if (rotationChoosen == null) {
				// Screens of the large size class or bigger are locked to landscape, and all
				// smaller ones are locked to portrait.
				if (((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)) {
					rotationChoosen = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					rotationChoosen = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			}
		} catch (Exception e) {
			// If the configuration cannot be read, portrait is used, and that choice is cached as
			// well.
			rotationChoosen = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		activity.setRequestedOrientation(rotationChoosen);
	}

	public static int getPixelsFromDimen(Context context, int id) {
		return context.getResources().getDimensionPixelSize(id);
	}

	/**
	 * Capitalises the first char and lowercases the rest. For example,
	 * "jOHN" becomes "John". Strings of length 0 or 1 are returned as they are, and null throws.
	 */
	public static String capitalizeFirst(String string) {
		if (string.length() <= 1) {
			return string;
		}

		return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
	}

	/**
	 * The title argument is not passed on; the dialog gets an empty title. Returns null when the
	 * context is not a live Activity or when showing throws, so callers must check for null before
	 * using the result.
	 */
	public static ProgressDialog createAndShowDialog(Context appContext, String title, String body) {

		try {
			if (appContext != null && appContext instanceof Activity && !((Activity) appContext).isFinishing()) {
				return ProgressDialog.show(appContext, "", body);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Re-shows an existing dialog only when the context is an Activity that is not finishing. A
	 * null dialog or any other context is ignored.
	 */
	public static void showDialog(Context appContext, ProgressDialog mProgressDialog) {
		if (mProgressDialog != null) {
			if (appContext instanceof Activity) {
				if (!((Activity) appContext).isFinishing()) {
					mProgressDialog.show();
				}
			}
		}
	}

	/**
	 * Accepts either a ProgressDialog, which is dismissed only if it is showing and its Activity
	 * context is not finishing, or a ProgressBuilder, which is delegated to its own
	 * dismissProgressDialog. Other objects and any exception are ignored silently.
	 */
	public static void dismissDialog(Context appContext, Object mProgressDialog) {
		try {
			if (mProgressDialog instanceof ProgressDialog) {
				ProgressDialog mProgressDialog_ = (ProgressDialog) mProgressDialog;
				if (mProgressDialog_ != null && mProgressDialog_.isShowing()) {
					if (appContext instanceof Activity) {
						if (!((Activity) appContext).isFinishing()) {
							mProgressDialog_.dismiss();
						}
					}
				}
			} else if (mProgressDialog instanceof ProgressBuilder) {
				((ProgressBuilder) mProgressDialog).dismissProgressDialog();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Uses a default size of 36 pixels, not dp, so the icon looks smaller on denser screens.
	 */
	public static void setLeftDrawable(Context context, TextView textView, int drawableRes) {
		setLeftDrawable(context, textView, drawableRes, 36);
	}

	/**
	 * Sets a square sizePx by sizePx icon as the start compound drawable, replacing any drawables
	 * already set on the other sides.
	 */
	public static void setLeftDrawable(Context context, TextView textView, int drawableRes, int sizePx) {
		int padding = sizePx;
		Drawable drawable = context.getResources().getDrawable(drawableRes);
		// replace to scaled drawable
		ScaleDrawable sd = new ScaleDrawable(drawable, 0, padding, padding);
		// ScaleDrawable.getDrawable returns the wrapped original drawable, so the displayed size
		// comes only from the setBounds call below.
		drawable = sd.getDrawable();
		// setCompoundDrawables uses the bounds as they are, so without this line the drawable
		// would have empty bounds and would not appear.
		drawable.setBounds(0, 0, padding, padding);
		textView.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Same as the TextView overload. The compiler picks this one when the static type of the view
	 * is Button.
	 */
	public static void setLeftDrawable(Context context, Button textView, int drawableRes, int sizePx) {
		int padding = sizePx;
		Drawable drawable = context.getResources().getDrawable(drawableRes);
		// replace to scaled drawable
		ScaleDrawable sd = new ScaleDrawable(drawable, 0, padding, padding);
		drawable = sd.getDrawable();
		drawable.setBounds(0, 0, padding, padding);
		textView.setCompoundDrawables(drawable, null, null, null);
	}

	/**
	 * Same sizing as setLeftDrawable, but the drawable goes in the end slot and the other three
	 * slots are cleared.
	 */
	public static void setRightDrawable(Context context, Button textView, int drawableRes, int sizePx) {
		int padding = sizePx;
		Drawable drawable = context.getResources().getDrawable(drawableRes);
		// replace to scaled drawable
		ScaleDrawable sd = new ScaleDrawable(drawable, 0, padding, padding);
		drawable = sd.getDrawable();
		drawable.setBounds(0, 0, padding, padding);
		textView.setCompoundDrawables(null, null, drawable, null);
	}

	public static void setRightDrawable(Context context, TextView textView, int drawableRes, int sizePx) {
		int padding = sizePx;
		Drawable drawable = context.getResources().getDrawable(drawableRes);
		// replace to scaled drawable
		ScaleDrawable sd = new ScaleDrawable(drawable, 0, padding, padding);
		drawable = sd.getDrawable();
		drawable.setBounds(0, 0, padding, padding);
		textView.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * Rounds to the nearest pixel. For example, at density 1.5, 15 dp gives 22.5 + 0.5 = 23.0,
	 * which becomes 23 px.
	 */
	public static int dp2px(Context context, int dipValue) {
		float m = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * m + 0.5f);
	}

	/**
	 * Inverse of dp2px with the same rounding. For example, at density 1.5, 45 px gives 30 + 0.5,
	 * which becomes 30 dp.
	 */
	public static int px2dp(Context context, int pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Returns the input unchanged when it is fully ASCII. Otherwise, characters below 256 are
	 * copied as they are, and every other char is written as a backslash-u escape with four
	 * lowercase hex digits. decodeFromNonLossyAscii reverses this.
	 */
	public static String encodeToNonLossyAscii(String original) {
		boolean asciiCapable = Charset.forName("US-ASCII").newEncoder().canEncode(original);
		if (asciiCapable) {
			return original;
		} else {
			StringBuffer asciiEncoded = new StringBuffer();
			for (int i = 0; i < original.length(); ++i) {
				char c = original.charAt(i);
				// Both branches append the char unchanged, so Latin-1 characters from 128 to 255
				// stay raw rather than escaped.
				if (c < 128) {
					asciiEncoded.append(c);
				} else if (c < 256) {
					asciiEncoded.append(c);
				} else {
					// Works per UTF-16 char, so a character outside the basic plane is written as
					// two escapes, one for each surrogate. For example, code point U+0101 becomes
					// the six characters backslash, u, 0, 1, 0, 1.
					String hex = String.format("%04x", (int) c);
					asciiEncoded.append("\\u").append(hex);
				}
			}
			return asciiEncoded.toString();
		}
	}

	/**
	 * Matches a literal backslash-u followed by exactly four hex digits in either case.
	 */
	private static final Pattern UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
	/**
	 * Matches a literal backslash followed by exactly three octal digits.
	 */
	private static final Pattern UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})");

	/**
	 * Runs two passes. The first replaces each backslash-u hex escape with its char. The second
	 * runs over the result of the first and replaces each three-digit octal escape. For example,
	 * backslash-101 becomes 'A', and text without escapes comes back unchanged.
	 */
	public static String decodeFromNonLossyAscii(String asciiEncoded) {
		Matcher m = UNICODE_HEX_PATTERN.matcher(asciiEncoded);
		StringBuffer original = new StringBuffer(asciiEncoded.length());
		while (m.find()) {
			m.appendReplacement(original, Character.toString((char) Integer.parseInt(m.group(1), 16)));
		}
		m.appendTail(original);
		m = UNICODE_OCT_PATTERN.matcher(original.toString());
		StringBuffer newoctal = new StringBuffer(original.toString().length());
		while (m.find()) {
			m.appendReplacement(newoctal, Character.toString((char) Integer.parseInt(m.group(1), 8)));
		}
		m.appendTail(newoctal);
		return newoctal.toString();
	}

	/**
	 * Builds and shows a dialog that adds one tab each for image, video, explanation and worked
	 * muscle, but only for the arguments that are present. The visible tab controls which child
	 * views are shown. initialTab must be non-null and should be one of the tags "tabImage",
	 * "tabVideo", "tabExp" or "tabWork".
	 */
	public static void showExerciseInfoDialog(final Activity activity, String initialTab, String imageUrl, final String[] videoOptions, String exerciseExp, String workedMuscle) {

		// busca a largura e altura da tela
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		// constrói o AlertDialog
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		final LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.exercise_info_dialog_new, null);
		builder.setView(dialogView);
		final android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
		// The dialog is shown before its views are configured, so the sizing and tab setup below
		// are applied to a dialog that is already on screen.
		dialog.show();

		// escurece o fundo
		Window window = dialog.getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.9f); // 0.0f a 1.0f, quanto maior mais escurecido
		}

		final TextView voltar = (TextView) dialogView.findViewById(R.id.textViewBack);
		voltar.measure(0, 0);

		final RelativeLayout linear = (RelativeLayout) dialogView.findViewById(R.id.linearLayoutContainer);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linear.getLayoutParams();
		// The content area is sized to 80% of the display height. For example, a display 1920 px
		// tall gives 1536 px.
		layoutParams.height = (int) (height * 0.8f);
		linear.setLayoutParams(layoutParams);

		final TabHost tabHost = (TabHost) dialogView.findViewById(R.id.tabHost);
		final TextView titulo = (TextView) dialogView.findViewById(R.id.textViewTituloExerciseInfo);
		titulo.setPaintFlags(titulo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tabHost.setup();

		final ImageView image = (ImageView) dialogView.findViewById(R.id.imageViewZoom);
		final TextView exercicio = (TextView) dialogView.findViewById(R.id.textViewExp);

		final ImageButton imageViewStartDownload = (ImageButton) dialogView.findViewById(R.id.imageViewStartDownload);
		final View viewOverlayVideo = (View) dialogView.findViewById(R.id.viewOverlayVideo);
		final TextView textViewMuscAgonista = (TextView) dialogView.findViewById(R.id.textViewMuscAgonista);
		final TextView textViewMuscSinergista = (TextView) dialogView.findViewById(R.id.textViewMuscSinergista);
		final ImageView imageViewMusc = (ImageView) dialogView.findViewById(R.id.imageViewMusc);
		final ImageView imageViewThumb = (ImageView) dialogView.findViewById(R.id.imageViewThumb);

		// Each tab is added only when its argument is non-null, so the tab order and count depend
		// on which arguments are given.
		if (imageUrl != null) {
			TabHost.TabSpec spec = tabHost.newTabSpec("tabImage");
			spec.setContent(R.id.tabImage);
			spec.setIndicator("", activity.getResources().getDrawable(R.drawable.icon_show_image));
			tabHost.addTab(spec);
			try {
				Picasso.get().load(imageUrl).into(image);
			} catch (Exception ignored) {
			}
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setOnClickListener(null);
		}
		// videoOptions must hold at least two entries: index 0 is loaded as the thumbnail image,
		// and index 1 is the link opened in MediaFullScreen.
		if (videoOptions != null) {
			TabHost.TabSpec spec = tabHost.newTabSpec("tabVideo");
			spec.setContent(R.id.tabVideo);
			spec.setIndicator("", activity.getResources().getDrawable(R.drawable.icon_show_video));
			tabHost.addTab(spec);
			imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageViewStartDownload.setVisibility(View.VISIBLE);
			viewOverlayVideo.setVisibility(View.VISIBLE);
			try {
				// NO_CACHE makes Picasso skip its memory cache for this thumbnail, both when
				// reading and when storing.
				Picasso.get().load(videoOptions[0]).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageViewThumb);
			} catch (Exception ignored) {
			}
			View.OnClickListener videoClickListener = new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(activity.getApplicationContext(), MediaFullScreen.class);
					intent.putExtra("webViewDirectLink", videoOptions[1]);
					intent.putExtra("webViewDirectLinkType", 2);
					activity.startActivity(intent);
					Log.d("RESTCLIENT", videoOptions[1]);
				}
			};

			imageViewThumb.setOnClickListener(videoClickListener);
			imageViewStartDownload.setOnClickListener(videoClickListener);
		}
		// The explanation tab is also left out when the text is the literal string "null" or is
		// empty.
		if (exerciseExp != null) {
			if (!exerciseExp.equals("null") && !exerciseExp.equals("")) {
				TabHost.TabSpec spec = tabHost.newTabSpec("tabExp");
				spec.setContent(R.id.tabExp);
				spec.setIndicator("", activity.getResources().getDrawable(R.drawable.text_icon));
				tabHost.addTab(spec);
				exercicio.setText(exerciseExp);
			}
		}

		if (workedMuscle != null) {
			TabHost.TabSpec spec = tabHost.newTabSpec("tabWork");
			spec.setContent(R.id.tabWork);
			spec.setIndicator("", activity.getResources().getDrawable(R.drawable.physical_condiction_icon_goals));
			tabHost.addTab(spec);
			setLeftDrawable(activity, textViewMuscAgonista, R.drawable.red_point, 20);
			// Index 0 of the result is a string resource id for the synergist muscle, and index 1
			// is a drawable id. A value of 0 means there is none, and the matching view is hidden.
			int[] imageResourcesId = getMusculoSinergistaAndImage(activity, workedMuscle);
			textViewMuscAgonista.setText(workedMuscle);
			if (imageResourcesId[0] != 0) {
				textViewMuscSinergista.setText(imageResourcesId[0]);
				setLeftDrawable(activity, textViewMuscSinergista, R.drawable.green_point, 20);
			} else {
				textViewMuscSinergista.setVisibility(View.GONE);
			}
			if (imageResourcesId[1] != 0) {
				imageViewMusc.setImageResource(imageResourcesId[1]);
			} else {
				imageViewMusc.setVisibility(View.GONE);
			}
		}

		float scale = activity.getResources().getDisplayMetrics().density;
		// Tab icons are sized as 40 dp squares with 15 dp top padding. At density 3, that is 120
		// px and 45 px.
		int iconHeight = (int) (40 * scale);
		int textPadding = (int) (15 * scale);
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_host_3);
			// Assumes that the first child of each default tab indicator is an AppCompatImageView.
			// Any other indicator layout would throw a ClassCastException here.
			AppCompatImageView icon = (AppCompatImageView) ((LinearLayout) tabHost.getTabWidget().getChildAt(i)).getChildAt(0);
			icon.setLayoutParams(new LinearLayout.LayoutParams(iconHeight, iconHeight));
			icon.setPadding(0, textPadding, 0, 0);
		}

		// Re-applies the app locale from getLocale to the resources. Any failure, including a null
		// locale reaching Locale.setDefault, is ignored.
		try {
			Resources res = activity.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.setLocale(getLocale());
			Locale.setDefault(getLocale());
			res.updateConfiguration(conf, dm);
		} catch (Exception ignored) {
		}
		// On each tab change, every optional view is hidden first, and then only the views for the
		// selected tag are shown, along with the matching title.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				image.setVisibility(View.GONE);
				exercicio.setVisibility(View.GONE);
				imageViewStartDownload.setVisibility(View.GONE);
				viewOverlayVideo.setVisibility(View.GONE);
				textViewMuscAgonista.setVisibility(View.GONE);
				textViewMuscSinergista.setVisibility(View.GONE);
				imageViewMusc.setVisibility(View.GONE);
				imageViewThumb.setVisibility(View.GONE);
				if (tabId.equals("tabImage")) {
					titulo.setText(R.string.layout_utilities_2);
					image.setVisibility(View.VISIBLE);
				} else if (tabId.equals("tabVideo")) {
					titulo.setText(R.string.layout_utilities_3);
					imageViewThumb.setVisibility(View.VISIBLE);
					imageViewStartDownload.setVisibility(View.VISIBLE);
				} else if (tabId.equals("tabExp")) {
					titulo.setText(R.string.layout_utilities_4);
					exercicio.setVisibility(View.VISIBLE);
				} else if (tabId.equals("tabWork")) {
					titulo.setText(R.string.layout_utilities_5);
					textViewMuscAgonista.setVisibility(View.VISIBLE);
					textViewMuscSinergista.setVisibility(View.VISIBLE);
					imageViewMusc.setVisibility(View.VISIBLE);
				}
			}
		});
		// Visibility is set up by hand here. setCurrentTabByTag does not fire the listener when
		// initialTab is already the current tab, which is the first one added, or when the tag
		// matches no tab.
		image.setVisibility(View.VISIBLE);

		exercicio.setVisibility(View.GONE);
		imageViewStartDownload.setVisibility(View.GONE);
		viewOverlayVideo.setVisibility(View.GONE);
		textViewMuscAgonista.setVisibility(View.GONE);
		textViewMuscSinergista.setVisibility(View.GONE);
		imageViewMusc.setVisibility(View.GONE);
		imageViewThumb.setVisibility(View.GONE);
		if (initialTab.equals("tabImage")) {
			titulo.setText(R.string.layout_utilities_2);
			image.setVisibility(View.VISIBLE);
		} else if (initialTab.equals("tabVideo")) {
			titulo.setText(R.string.layout_utilities_3);
			imageViewThumb.setVisibility(View.VISIBLE);
			imageViewStartDownload.setVisibility(View.VISIBLE);
		} else if (initialTab.equals("tabExp")) {
			titulo.setText(R.string.layout_utilities_4);
			exercicio.setVisibility(View.VISIBLE);
		} else if (initialTab.equals("tabWork")) {
			titulo.setText(R.string.layout_utilities_5);
			textViewMuscAgonista.setVisibility(View.VISIBLE);
			textViewMuscSinergista.setVisibility(View.VISIBLE);
			imageViewMusc.setVisibility(View.VISIBLE);
		}
		// Selects the requested tab. If the tag was never added, the tab stays where it is and the
		// visibility set up above remains.
		tabHost.setCurrentTabByTag(initialTab);

		voltar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Looks up the muscle by comparing it with localized string resources, so workedMuscle must be
	 * in the activity's current language. For example, the pectoral string gives
	 * {R.string.triceps, chest drawable}, while an unknown name gives {0, 0}.
	 */
	private static int[] getMusculoSinergistaAndImage(Activity activity, String musculoTrabalhado) {
		int[] imageResourceId = {0, 0};
		if (musculoTrabalhado.equals(activity.getString(R.string.peitoral))) {
			imageResourceId[0] = R.string.triceps;
			imageResourceId[1] = R.drawable.corpo_humano_peito;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.dorsal))) {
			imageResourceId[0] = R.string.biceps;
			imageResourceId[1] = R.drawable.corpo_humano_dorsal;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.lombares))) {
			imageResourceId[1] = R.drawable.corpo_humano_lombares;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.ombros))) {
			imageResourceId[1] = R.drawable.corpo_humano_deltoide;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.trapezios))) {
			imageResourceId[1] = R.drawable.corpo_humano_trapezios;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.gemeos))) {
			imageResourceId[0] = R.string.solear;
			imageResourceId[1] = R.drawable.corpo_humano_gemeos;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.abdominais))) {
			imageResourceId[1] = R.drawable.corpo_humano_abdominal_superior;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.triceps))) {
			imageResourceId[1] = R.drawable.corpo_humano_triceps;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.biceps))) {
			imageResourceId[1] = R.drawable.corpo_humano_biceps;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.quadriceps))) {
			imageResourceId[1] = R.drawable.corpo_humano_quadriceps;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.adutores))) {
			imageResourceId[1] = R.drawable.corpo_humano_adutores;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.abdutores))) {
			imageResourceId[1] = R.drawable.corpo_humano_abdutores;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.biceps_fem))) {
			imageResourceId[1] = R.drawable.corpo_humano_biceps_femurais;
		} else if (musculoTrabalhado.equals(activity.getString(R.string.gluteos))) {
			imageResourceId[1] = R.drawable.corpo_humano_gluteos;
		}
		return imageResourceId;
	}

	/**
	 * Fills a member header from JSON and wires up the copy-code, search and keyboard-detection
	 * listeners. If any required key is missing, the JSON getters throw, and the whole header is
	 * hidden by the catch at the end.
	 */
	public static void parseUserDataForHistoryLists(JSONObject value, final Activity activity, final RelativeLayout linearLayoutUserInfo,
													TextView textViewUserName, TextView textviewUserNumber, TextView textviewUserStatus, TextView textviewRegCode,
													ImageView imageViewCopyRegCode, final LinearLayout linear_layout_main, final LinearLayout linear_layout_content,
													final RelativeLayout linear_layout_search_client, ImageView imageViewSearchClient, final EditText editext_num_socio,
													final LinearLayout auto_surgestion, ImageView imageViewStatusUser, ImageView imageViewUser) {
		try {
			// Status 2 to 5 each select their own icon. Any other value keeps the active-client
			// icon.
			Integer statusSocio = value.getInt("idStatusClientes");
			int statusDrawable = R.drawable.cliente_ativo_white;
			if (statusSocio.equals(2)) {
				statusDrawable = R.drawable.cliente_pendente_white;
			} else if (statusSocio.equals(3)) {
				statusDrawable = R.drawable.cliente_suspenso_white;
			} else if (statusSocio.equals(4)) {
				statusDrawable = R.drawable.cliente_sleeper_white;
			} else if (statusSocio.equals(5)) {
				statusDrawable = R.drawable.cliente_inativo_white;
			}

			imageViewStatusUser.setImageResource(statusDrawable);

			final String numberStr = value.getString("numSocio");
			String user = value.getString("nome");
			String status = value.getString("descStatus");
			final String regCode = value.getString("codRegisto");
			//Foto
			final String urlPhoto = "https://cdn.gym-media.example/media/images/Tests/users/" + numberStr + ".jpg";
			try {
				Picasso.get().load(urlPhoto).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageViewUser);
			} catch (Exception ignored) {
			}
			//Nome
			try {
				// Multi-word names are shortened to the first and last words, for example "A B C"
				// becomes "A C". Each word is rebuilt from its own substrings, so its case is
				// unchanged. An empty first word, as with a leading space, throws, and the full
				// name is kept.
				String[] userSplited = user.split(" ");
				if (userSplited.length > 1) {
					String firstName = userSplited[0];
					firstName = firstName.substring(0, 1) + firstName.substring(1);
					String lastName = userSplited[userSplited.length - 1];
					lastName = lastName.substring(0, 1) + lastName.substring(1);

					user = firstName + " " + lastName;
				}
			} catch (Exception ignored) {
			}
			textViewUserName.setText(user);
			//Numero
			String numberTitle = activity.getString(R.string.client_number) + " " + numberStr;
			// Numbers of up to 6 characters get the localized label in front. For example, "12345"
			// shows the label and then 12345, while "1234567" shows the digits alone.
			textviewUserNumber.setText(Html.fromHtml(numberStr.length() <= 6 ? numberTitle : numberStr));
			//Estado
			if (status.length() > 1) {
				status = status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase();
			}
			textviewUserStatus.setText(status);
			//Cod Registo
			textviewRegCode.setText(regCode);

			imageViewCopyRegCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// getCustomDialog must run before showMessageDialog, because
						// showMessageDialog fills the static dialog that this call creates.
						final Dialog customDialog = LayoutUtilities.getCustomDialog(activity);

						ArrayList<String> listNamesButtons = new ArrayList<String>();
						ArrayList<Integer> listButtonsBackground = new ArrayList<Integer>();
						ArrayList<String> listButtonTextColor = new ArrayList<String>();
						ArrayList<View.OnClickListener> listOnClickButtons = new ArrayList<View.OnClickListener>();

						listNamesButtons.add(activity.getString(R.string.copiar_codigo));
						listButtonsBackground.add(R.drawable.dialog_button_white_background);
						listButtonTextColor.add("#121212");
						listOnClickButtons.add(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("", regCode);
								clipboard.setPrimaryClip(clip);
								customDialog.dismiss();
							}
						});
						LayoutInflater inflater = LayoutInflater.from(activity);
						// The single button copies the registration code to the clipboard as plain
						// text with an empty label, and then closes the dialog.
						LayoutUtilities.showMessageDialog(inflater, activity.getString(R.string.copy_cod_reg), regCode, "#b4b4b4", listNamesButtons, listButtonsBackground, listButtonTextColor, listOnClickButtons);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			imageViewSearchClient.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					editext_num_socio.requestFocus();
				}
			});

			// Adds a new global-layout listener on every call to this method. Each one toggles
			// between the search mode and the header by checking whether the soft keyboard appears
			// to cover the window.
			linear_layout_main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Rect r = new Rect();
					linear_layout_main.getWindowVisibleDisplayFrame(r);
					int rootHeight = linear_layout_main.getRootView().getHeight();
					int heightDiff = rootHeight - r.bottom;
					// The keyboard counts as open when more than 15% of the root height lies below
					// the visible frame. For example, with a root 2000 px tall and a visible
					// bottom at 1100, the difference of 900 is greater than 300.
					if (heightDiff > rootHeight * 0.15) {
						linearLayoutUserInfo.setVisibility(View.GONE);
						linear_layout_content.setVisibility(View.GONE);
						linear_layout_search_client.setVisibility(View.VISIBLE);
						VirtualGymTrainingPlanHistoryActivity.keyboardOpen = true;
						activity.invalidateOptionsMenu();
					} else {
						linearLayoutUserInfo.setVisibility(View.VISIBLE);
						linear_layout_content.setVisibility(View.VISIBLE);
						linear_layout_search_client.setVisibility(View.GONE);
						auto_surgestion.setVisibility(View.GONE);
						// When the keyboard closes, the search text and the suggestions are
						// cleared, so reopening search starts from empty.
						editext_num_socio.setText("");
						VirtualGymTrainingPlanHistoryActivity.keyboardOpen = false;
						activity.invalidateOptionsMenu();
					}
				}
			});

			// Reached only when every JSON field was read and every listener was set.
			linearLayoutUserInfo.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			linearLayoutUserInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a full-screen zoom dialog only after the URL has been checked asynchronously. If the
	 * URL is invalid, nothing is shown.
	 */
	public static void zoomPic(final Activity act, final String url) {
		ImageUrlValidator.isValidImageUrlAsync(url, new ImageUrlValidator.ImageUrlValidationListener() {
			@Override
			public void onImageUrlValidationResult(boolean valid) {
				if (valid) {
					final Dialog d = new Dialog(act, R.style.full_screen_dialog_2);
					d.requestWindowFeature(Window.FEATURE_NO_TITLE);
					d.setContentView(R.layout.zoom_pic_dialog_new);

					final ImageView image = (ImageView) d.findViewById(R.id.imageViewZoom);
					try {
						// The body_evaluation drawable is shown if loading fails, and the progress
						// animation is shown while the image loads.
						Picasso.get().load(url).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(image);
					} catch (Exception ignored) {
					}

					TextView fechar = (TextView) d.findViewById(R.id.textViewClose);
					fechar.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							// dismiss() closes the dialog and releases its window.
							d.dismiss();
						}
					});
					d.show();
				}
			}
		});
	}

	/**
	 * Posts the area, filter and employee number as a UTF-8 JSON body to the dynamic-filters
	 * endpoint. Both response handlers are empty, so the caller never learns whether the update
	 * succeeded.
	 */
	public static void setPredefinedFilter(Context context, int idArea, int idFiltro, String numFuncionario) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("fk_idAreas", idArea);
		params.put("fk_idFiltros", idFiltro);
		params.put("fk_numFuncionario", numFuncionario);
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");
		RestClient.postJson(context, Constants.BASE_URL, "apiDynamicFilters.php?method=updatePreDefinedFilterByArea", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
			}
		});
	}


	/**
	 * Replaces the shared customDialog field each time it is called. The returned instance is the
	 * same one that the next showMessageDialog will populate.
	 */
	public static Dialog getCustomDialog(Context context) {
		customDialog = new Dialog(context, R.style.full_screen_dialog_3);
		return customDialog;
	}


	public static void showMessageDialog(LayoutInflater inflater, String title, String dialogMessage, String messageColor, ArrayList<String> listNamesButtons, ArrayList<Integer> listButtonsBackground,
										 ArrayList<String> listButtonTextColor, ArrayList<View.OnClickListener> listOnClickButtons) {
		// Delegates with no button icons and with the close link hidden.
		showMessageDialog(inflater, title, dialogMessage, messageColor, listNamesButtons, listButtonsBackground, listButtonTextColor, listOnClickButtons, null, false);
	}

	/**
	 * Fills the dialog from the last getCustomDialog call and shows it. It does nothing if none
	 * was ever created. The button lists are read in parallel by index, so the background,
	 * text-colour and click lists must be at least as long as listNamesButtons, or get throws.
	 */
	public static void showMessageDialog(LayoutInflater inflater, String title, String dialogMessage, String messageColor, ArrayList<String> listNamesButtons, ArrayList<Integer> listButtonsBackground,
										 ArrayList<String> listButtonTextColor, ArrayList<View.OnClickListener> listOnClickButtons, ArrayList<Integer> listButtonsIcons, Boolean showCloseDialog) {
		if (customDialog == null) {
			return;
		}
		customDialog.setCancelable(true);
		customDialog.setContentView(R.layout.custom_dialog);
		TextView textViewClose = (TextView) customDialog.findViewById(R.id.textViewClose);
		// showCloseDialog is unboxed here, so passing null throws a NullPointerException.
		textViewClose.setVisibility(showCloseDialog ? View.VISIBLE : View.GONE);
		textViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				customDialog.dismiss();
			}
		});
		TextView textViewTitle = (TextView) customDialog.findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);

		TextView textViewMessage = (TextView) customDialog.findViewById(R.id.textViewMessage);
		textViewMessage.setText(dialogMessage);
		// A null message colour means white. Any other value, like each button colour below, must
		// be a format that Color.parseColor accepts, or it throws IllegalArgumentException.
		if (messageColor == null) {
			textViewMessage.setTextColor(Color.parseColor("#ffffff"));
		} else {
			textViewMessage.setTextColor(Color.parseColor(messageColor));
		}
		LinearLayout linearLayoutAllButtons = (LinearLayout) customDialog.findViewById(R.id.linearLayoutAllButtons);
		linearLayoutAllButtons.removeAllViews();
		for (int i = 0; i < listNamesButtons.size(); i++) {
			String text = listNamesButtons.get(i);
			Integer background_res_id = listButtonsBackground.get(i);
			String textColor = listButtonTextColor.get(i);
			View.OnClickListener onclick_action = listOnClickButtons.get(i);
			Integer icon_resource = null;
			// The icon list is optional. A null list or one shorter than the button list is caught
			// here and leaves that button without an icon.
			try {
				icon_resource = listButtonsIcons.get(i);
			} catch (Exception ignored) {
			}

			View layout_inflate = inflater.inflate(R.layout.custom_dialog_button, null);


			TextView textView = (TextView) layout_inflate.findViewById(R.id.textView);
			LinearLayout linearLayoutBackGround = (LinearLayout) layout_inflate.findViewById(R.id.linearLayoutBackGround);

			textView.setText(text);
			linearLayoutBackGround.setBackgroundResource(background_res_id);
			textView.setTextColor(Color.parseColor(textColor));
			linearLayoutBackGround.setOnClickListener(onclick_action);
			// Only positive resource ids are used, and each icon is drawn at 14 dp with 5 dp of
			// padding.
			if (icon_resource != null) {
				if (icon_resource > 0) {
					LayoutUtilities.setLeftDrawable(customDialog.getContext(), textView, icon_resource, dp2px(customDialog.getContext(), 14));
					textView.setCompoundDrawablePadding(dp2px(customDialog.getContext(), 5));
				}
			}

			linearLayoutAllButtons.addView(layout_inflate);
		}
		// Errors from show are ignored, so the caller is not told when the dialog fails to appear.
		try {
			customDialog.show();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reports only whether the active network says it is connected, which does not guarantee that
	 * a server can be reached. Returns false when there is no connectivity service or no active
	 * network.
	 */
	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			boolean isInternetAvailable = networkInfo != null && networkInfo.isConnected();
			return isInternetAvailable;
		}
		return false;
	}

	/**
	 * Builds a Locale from RestClient.lang. For example, "pt_PT" gives language pt with country
	 * PT, and "en" gives language only. Returns null if lang is null or parsing fails, so callers
	 * must handle null.
	 */
	public static Locale getLocale() {
		Locale locale = null;
		try {
			String lang = RestClient.lang;
			String[] split = lang.split("_");
			// With more than one underscore, such as "a_b_c", only the first part is used, as the
			// language.
			if (split.length == 2) {
				String language = split[0];
				String country = split[1];
				locale = new Locale(language, country);
			} else {
				String language = split[0];
				locale = new Locale(language);
			}
		} catch (Exception ignored) {
		}
		return locale;
	}

	/**
	 * Applies getLocale as both the JVM default and the activity resources locale. It does nothing
	 * when no locale can be built.
	 */
	public static void setAppLocale(Activity activity) {
		Locale locale = getLocale();
		if (locale != null) {
			Locale.setDefault(locale);
			Configuration cn = activity.getResources().getConfiguration();
			cn.setLocale(locale);
			activity.getResources().updateConfiguration(cn, activity.getResources().getDisplayMetrics());
		}
	}
}
