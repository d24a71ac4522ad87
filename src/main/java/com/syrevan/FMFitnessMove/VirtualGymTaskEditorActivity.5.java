package com.syrevan.FMFitnessMove;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.syrevan.FMFitnessMove.library.AutoCompleteSetup;
import com.syrevan.FMFitnessMove.library.CustomAppCompatActivity;
import com.syrevan.FMFitnessMove.library.CustomAutoCompleteAdapter;
import com.syrevan.FMFitnessMove.library.CustomHorizontalTabsAdapter;
import com.syrevan.FMFitnessMove.library.LayoutUtilities;
import com.syrevan.FMFitnessMove.library.tokenObserver.TokenObserver;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface,
        CustomHorizontalTabsAdapter.TabsInterface {

    private RelativeLayout relativeLayoutSearch;

    private TextView buttonChooseTiposTarefas;
    private TextView buttonChooseDuration;

    private EditText editTextNumSocio;
    private LinearLayout relativeLayoutMain;
    private LinearLayout linearLayoutAutoCorrect;
    private LinearLayout linearLayoutRepeatable;
    LinearLayout linearLayoutGabinetes;
    LinearLayout linearLayoutDisp;
    private ImageView imageViewAddDate;
    private ImageView imageViewAddHour;
    private TextView textViewData;
    private TextView textViewHora;
    private LinearLayout linearLayoutDuration;
    private RelativeLayout linearLayoutHora;
    private View viewSeparator;
    private View viewSeparatorDataHora;
    private LinearLayout linearLayoutSave;
    private LinearLayout linearLayoutObs;
    LinearLayout linearLayoutFirstParamenters;
    LinearLayout linearLayoutLastParamenters;

    private List<TipoTarefa> tiposTarefas;
    private List<String> tiposTarefasDescs;
    private Boolean edit;

    private String tipoTarefa;
    private String type;

    private String data_tarefa;
    private String hora_tarefa;
    private String dataFimTarefa;

    private int currentTaskIndex = -1;
    private int duracao = 0;

    int fk_idStatusGlobalTarefas = 0;
    SimpleDateFormat dateFormat;

    AutoCompleteSetup autoCompleteSetup;

    private Integer year, month, day;
    private Integer hour, minute;

    Boolean keyBoardOpen = success;

    JSONObject jsonRepetition;

    boolean changed = false;

    @Override
    public void onResume() {
        super.onResume();

        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout changes only switch to search mode while the member-number field has
                // focus; otherwise the full form is always restored.
                if (editTextNumSocio.hasFocus()) {
                    Rect r = new Rect();
                    relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                    int screenHeight = relativeLayoutMain.getRootView().getHeight();
                    int keypadHeight = screenHeight - r.bottom;

                    int[] location = new int[2];
                    relativeLayoutMain.getLocationOnScreen(location);
                    int Y = location[1];

                    int[] location2 = new int[2];
                    editTextNumSocio.getLocationInWindow(location2);
                    int Y2 = location2[1];

                    // keyboard counts as open when it covers more than 15% of the screen
                    if (keypadHeight > screenHeight * 0.15) {
                        linearLayoutFirstParamenters.setVisibility(LinearLayout.GONE);
                        linearLayoutLastParamenters.setVisibility(LinearLayout.GONE);
                        linearLayoutSave.setVisibility(LinearLayout.GONE);
                        viewSeparator.setVisibility(LinearLayout.GONE);
                        relativeLayoutSearch.setVisibility(LinearLayout.VISIBLE);
                        keyBoardOpen = true;
                        // Rebuilds the options menu so the save item can act as a search button
                        // while the keyboard is open.
                        invalidateOptionsMenu();
                    } else {
                        linearLayoutFirstParamenters.setVisibility(LinearLayout.VISIBLE);
                        linearLayoutLastParamenters.setVisibility(LinearLayout.VISIBLE);
                        linearLayoutSave.setVisibility(LinearLayout.VISIBLE);
                        viewSeparator.setVisibility(LinearLayout.VISIBLE);
                        relativeLayoutSearch.setVisibility(LinearLayout.GONE);
                        linearLayoutAutoCorrect.setVisibility(LinearLayout.GONE);
                        keyBoardOpen = false;
                        invalidateOptionsMenu();
                    }

                    // Offsets the suggestion list by the field's vertical position relative to the
                    // main layout, plus 40dp, so the list opens just below the member-number field
                    // instead of at the top of the layout.
                    linearLayoutAutoCorrect.setPadding(0, Y2 - Y + LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 40), 0, 0);

                } else {
                    linearLayoutFirstParamenters.setVisibility(LinearLayout.VISIBLE);
                    linearLayoutLastParamenters.setVisibility(LinearLayout.VISIBLE);
                    relativeLayoutSearch.setVisibility(LinearLayout.GONE);
                    linearLayoutAutoCorrect.setVisibility(LinearLayout.GONE);
                    keyBoardOpen = false;
                    invalidateOptionsMenu();
                }
            }
        };
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_task_menu, menu);
        // Save is offered only for global status 0 or 1; any other status makes the task read-only
        // from this menu.
        menu.findItem(R.id.save).setVisible(fk_idStatusGlobalTarefas == 1 || fk_idStatusGlobalTarefas == 0);
        return super.onCreateOptionsMenu(menu);
    }

    public void exitDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);

        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            // While the search panel is visible, Home only closes the keyboard and leaves the
            // search; it never leaves the screen in that state.
            if (relativeLayoutSearch.getVisibility() == View.GONE) {
                if (changed) {
                    exitDialog();
                } else {
                    // Result code 102 tells the caller the editor closed with nothing changed.
                    setResult(102, new Intent());
                    finish();
                }
            } else {
                hideKeyboard();
            }
            return true;
        }

        if (id == R.id.save) {
            // With the keyboard open the save item starts a member search instead of saving, so a
            // half-typed search is never saved.
            if (!keyBoardOpen) {
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                autoCompleteSetup.search();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Any edit sets changed, so leaving after an edit always asks for confirmation first.
        if (changed) {
            exitDialog();
        } else {
            setResult(102, new Intent());
            finish();
        }
    }


    /**
     * Sets up the task-type selector. In edit mode currentTaskIndex must already point into
     * tiposTarefas, because it is read before any choice is made.
     */
    private void configButtonChooseTiposTarefas() {
        if (edit) {
            buttonChooseTiposTarefas.setText(tiposTarefas.get(currentTaskIndex).descricao);
            if (Build.VERSION.SDK_INT >= 23) {
                buttonChooseTiposTarefas.setBackgroundColor(getColor(android.R.color.transparent));
            }
            changeTipoTarefa();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_4).setItems(this.tiposTarefasDescs.toArray(new CharSequence[this.tiposTarefasDescs.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                changed = true;
                // Picking the type that is already selected does nothing, so its repetition and
                // layout settings are kept.
                if (currentTaskIndex != which) {
                    currentTaskIndex = which;
                    buttonChooseTiposTarefas.setText(tiposTarefasDescs.get(currentTaskIndex));
                    changeTipoTarefa();
                }
            }
        });


        // New tasks can always change type. An existing task can change type only when its current
        // type has podeAlternar == 1; otherwise the selector shows a lock and explains why.
        if (!edit || tiposTarefas.get(currentTaskIndex).podeAlternar == 1) {
            LayoutUtilities.setRightDrawable(this, buttonChooseTiposTarefas, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
            buttonChooseTiposTarefas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearEditTextFocus();
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            });

        } else {
            LayoutUtilities.setRightDrawable(this, buttonChooseTiposTarefas, R.drawable.lock_branco, LayoutUtilities.dp2px(this, 16));
            buttonChooseTiposTarefas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorActivity.this);

                        ArrayList<String> textList = new ArrayList<String>();
                        ArrayList<Integer> buttonBackgroundList = new ArrayList<Integer>();
                        ArrayList<String> textColorList = new ArrayList<String>();
                        ArrayList<View.OnClickListener> assignActionList = new ArrayList<View.OnClickListener>();

                        textList.add(getString(R.string.compreendi));
                        buttonBackgroundList.add(R.drawable.dialog_button_white_background);
                        textColorList.add("#121212");
                        assignActionList.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                customDialog.dismiss();
                            }
                        });

                        LayoutUtilities.showMessageDialog(LayoutInflater.from(VirtualGymTaskEditorActivity.this), getString(R.string.trocar_tipo_de_tarefa),
                                String.format(getString(R.string.locked_task_desc), tiposTarefas.get(currentTaskIndex).descricao), "#b4b4b4", textList, buttonBackgroundList, textColorList,
                                assignActionList);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * Applies the selected type to the form. It clears any repetition already set, because a
     * repetition belongs to the type it was made for.
     */
    private void changeTipoTarefa() {
        this.jsonRepetition = null;
        TipoTarefa tipoTarefa = tiposTarefas.get(this.currentTaskIndex);

        String red;
        String green;
        String blue;

        try {
            // Expects a color written as "rgb(r,g,b)". Each channel becomes two hex digits, so
            // "rgb(5,128,255)" gives "05", "80" and "ff". A badly formed value skips the
            // conversion and leaves the channels unset.
            String[] cores = tipoTarefa.cor.replace("rgb", "").replace("(", "").replace(")", "").split(",");

            red = Integer.toHexString(Integer.parseInt(cores[0]));
            if (red.length() < 2) {
                red = "0" + red;
            }

            green = Integer.toHexString(Integer.parseInt(cores[1]));
            if (green.length() < 2) {
                green = "0" + green;
            }

            blue = Integer.toHexString(Integer.parseInt(cores[2]));
            if (blue.length() < 2) {
                blue = "0" + blue;
            }

        } catch (Exception e) {
        }

        LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
        // Resets the notes area to its base weight before adjusting it, so changing type several
        // times does not add up the changes.
        layoutParam.weight = 1.8F;
        linearLayoutObs.setLayoutParams(layoutParam);

        if (tipoTarefa.showDateTime == 0) {
            linearLayoutHora.setVisibility(View.INVISIBLE);
            viewSeparatorDataHora.setVisibility(View.INVISIBLE);

            layoutParam = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
            // Hiding the time row gives its space to the notes: 1.8 + 0.6 = 2.4.
            layoutParam.weight += 0.6F;
            linearLayoutObs.setLayoutParams(layoutParam);

        } else {
            linearLayoutHora.setVisibility(View.VISIBLE);
            viewSeparatorDataHora.setVisibility(View.VISIBLE);
        }

        // A type with exactly one duration uses it automatically and hides the duration choice. A
        // type without date and time hides the duration choice too.
        if (tipoTarefa.duracoes.size() == 1 || tipoTarefa.showDateTime == 0) {
            if (tipoTarefa.duracoes.size() == 1) {
                this.duracao = tipoTarefa.duracoes.get(0);
            }
            linearLayoutDuration.setVisibility(View.GONE);
        } else {
            linearLayoutDuration.setVisibility(View.VISIBLE);
            layoutParam = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
            // Showing the duration row takes space from the notes: 1.8 - 0.85 = 0.95. This branch
            // is reached only when date and time are shown, so the +0.6 above never applies here.
            layoutParam.weight -= 0.85F;
            linearLayoutObs.setLayoutParams(layoutParam);
        }

        // Repetition is offered only for repeatable types and never when the editor was opened
        // with type "TT".
        linearLayoutRepeatable.setVisibility(tipoTarefa.isRepeatable == 1 && (this.type == null || !this.type.equals("TT")) ? View.VISIBLE : View.GONE);

        // Availability and room rows appear only for types that show date and time and have
        // schedules or a room setup configured.
        linearLayoutDisp.setVisibility(tipoTarefa.showDateTime == 1 && tipoTarefa.allowedSchedules.size() > 0 ? View.VISIBLE : View.GONE);
        linearLayoutGabinetes.setVisibility(tipoTarefa.showDateTime == 1 && tipoTarefa.hasTaskSpaceConfig == 1 ? View.VISIBLE : View.GONE);
    }

    public void configImageViewAddDate() {
        View.OnClickListener clickClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                addDate();
            }
        };
        imageViewAddDate.setOnClickListener(clickClose);
        textViewData.setOnClickListener(clickClose);
    }

    private void addDate() {
        final Locale locale = LayoutUtilities.getLocale();
        Locale.setDefault(locale);

        final Calendar c = Calendar.getInstance(locale);
        // Defaults to today only when no date has been chosen yet, so reopening the picker shows
        // the last date picked.
        if (year == null && month == null && day == null) {
            year = c.get(Calendar.YEAR);
            // month is stored 1-based. The picker uses 0-based months, which is why it is given
            // month-1 and 1 is added back when a date is set.
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(this,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        changed = true;
                        VirtualGymTaskEditorActivity.this.year = year;
                        VirtualGymTaskEditorActivity.this.month = monthOfYear + 1;
                        VirtualGymTaskEditorActivity.this.day = dayOfMonth;

                        // The pattern accepts day and month without leading zeros, matching the
                        // string built below.
                        SimpleDateFormat sdf = new SimpleDateFormat("d-M-yyyy");
                        String dateStr = day + "-" + month + "-" + year;
                        Date date = null;
                        try {
                            date = sdf.parse(dateStr);
                            setDate(date);
                        } catch (ParseException e) {
                        }
                    }
                }, year, month-1, day);

        Calendar calendar = Calendar.getInstance();
        try {
            // Days before today cannot be picked.
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        } catch (Exception ignored) {

        }

        datePickerDialog.show();
    }


    public void configImageViewAddHour() {
        View.OnClickListener clickClose = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                addHour();
            }
        };

        imageViewAddHour.setOnClickListener(clickClose);
        textViewHora.setOnClickListener(clickClose);
    }

    private void addHour() {
        final Calendar c = Calendar.getInstance();

        // Defaults to the current time only when no time has been chosen yet.
        if (hour == null && minute == null) {
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        TimePickerDialog datePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfDay) {
                        changed = true;
                        hour = hourOfDay;
                        minute = minuteOfDay;

                        // The hour and minute are joined without padding, for example "9:5", which
                        // "H:m" still reads as nine hours and five minutes.
                        SimpleDateFormat sdf = new SimpleDateFormat("H:m");
                        String dateStr = hour + ":" + minute;
                        Date date = null;
                        try {
                            date = sdf.parse(dateStr);
                            setHour(date);
                        } catch (ParseException e) {
                        }
                    }
                }, hour, minute, true);

        datePickerDialog.show();
    }


    /**
     * Works out the end of the task as start plus duracao minutes. For example, 45 minutes adds 45
     * × 60000 = 2,700,000 ms. It needs data_tarefa and hora_tarefa to match dateFormat; if they do
     * not, dataFimTarefa keeps its old value.
     */
    private void setDataFimTarefa() {
        Date date;
        try {
            date = dateFormat.parse(data_tarefa + " " + hora_tarefa);
            Date endDate = new Date(date.getTime() + (duracao * 60000));
            dataFimTarefa = dateFormat.format(endDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    public void configButtonChooseDuration() {
        // One builder is reused for every click, but its items are rebuilt each time from the type
        // selected at that moment, so the list always matches the current type.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        buttonChooseDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                final TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);
                final List<String> tiposTarefasDurs = new ArrayList<>();
                for (Integer dur : tipoTarefa.duracoes) {
                    tiposTarefasDurs.add(dur + " minutos");
                }
                builder.setTitle(R.string.VirtualGymTaskEditorActivity_5).setItems(tiposTarefasDurs.toArray(new CharSequence[tiposTarefasDurs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        changed = true;
                        // A new duration recalculates the end time straight away, so dataFimTarefa
                        // never falls behind the chosen duration.
                        VirtualGymTaskEditorActivity.this.duracao = tipoTarefa.duracoes.get(which);
                        setDataFimTarefa();
                        buttonChooseDuration.setText(tiposTarefasDurs.get(which));
                    }
                });
                builder.create().show();
            }
        });
    }

}
