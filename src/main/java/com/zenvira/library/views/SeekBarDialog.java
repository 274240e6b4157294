/*
 * Builds an AlertDialog holding a SeekBar whose zero-based position maps to a value between a
 * minimum and a maximum, snapped to a step and shown in a label. The Builder keeps all settings,
 * and while the dialog is in use it also holds the current value in _progress. create wires the
 * bar so every change passes through setProgressInternal, which converts, snaps, clamps and
 * relabels. The value callback hears user changes when a drag ends or when a change arrives
 * outside a drag; the dialog callback receives the pressed button and the final value.
 */
package com.zenvira.library.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.library.R;

public class SeekBarDialog {

    public static interface SeekBarDialogCallback {
        /**
         * which is the DialogInterface constant of the pressed button; progress is the value in
         * min..max, not the bar position.
         */
        public void onDismissed(int which, int progress);
    }

    public static interface SeekBarValueCallback {
        /**
         * Receives the value in min..max terms.
         */
        public void onValueChanged(int value);
    }

    public static class Builder {

        private Context _context;

        private SeekBarDialogCallback _dialogCallback;
        private PreferenceHelper.PreferenceValueFormatter _valueFormatter;
        private SeekBarValueCallback _valueCallback;
        private String _title = "";
        private String _message = "";
        private String _okButton = "";
        private String _cancelButton = "";
        /**
         * Defaults give values 0..100 in steps of 1, starting at 50.
         */
        private int _max = 100;
        private int _min = 0;
        private int _step = 1;
        /**
         * Stored in min..max terms, not as a bar position.
         */
        private int _progress = 50;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            _context = context;
        }

        public Builder setTitle(int titleId) {
            // Resource-id setters resolve the string immediately through the context.
            _title = _context.getString(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            _title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            _message = _context.getString(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            _message = message;
            return this;
        }

        public Builder setOkButton(int okButtonId) {
            _okButton = _context.getString(okButtonId);
            return this;
        }

        public Builder setOkButton(String okButton) {
            _okButton = okButton;
            return this;
        }

        public Builder setCancelButton(int cancelButtonId) {
            _cancelButton = _context.getString(cancelButtonId);
            return this;
        }

        public Builder setCancelButton(String cancelButton) {
            _cancelButton = cancelButton;
            return this;
        }

        public Builder setSeekBarDialogCallback(SeekBarDialogCallback callback) {
            _dialogCallback = callback;
            return this;
        }

        public Builder setSeekBarCallback(SeekBarValueCallback callback) {
            _valueCallback = callback;
            return this;
        }

        public Builder setMaxProgress(int max) {
            _max = max;
            return this;
        }

        public Builder setMinProgress(int min) {
            _min = min;
            return this;
        }

        public Builder setProgressStep(int step) {
            _step = step;
            return this;
        }

        public Builder setProgress(int progress) {
            _progress = progress;
            return this;
        }

        public Builder setProgressValueFormatter(PreferenceHelper.PreferenceValueFormatter formatter) {
            _valueFormatter = formatter;
            return this;
        }

        public Dialog create() {

            // Set up the dialog content view with the seek bar
            final View content = View.inflate(_context, R.layout.seekbar_dialog, null);

            // A null message is treated as empty and then left out of the dialog.
            if (_message == null) {
                _message = "";
            }

            final TextView valueLabel = (TextView) content.findViewById(R.id.valueLabel);
            final SeekBar seekBar = (SeekBar) content.findViewById(R.id.seekBar);
            // The bar runs from 0 to max-min; with min 10 and max 60 it has 51 positions.
            seekBar.setMax(_max - _min);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // True while the user drags, so intermediate values are not reported.
                boolean _tracking = false;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every change, programmatic ones included, is snapped and relabelled.
                    applyProgress(Builder.this, seekBar, valueLabel, progress);

                    // Outside a drag, user changes such as keyboard steps are reported at once.
                    if (fromUser && !_tracking && _valueCallback != null) {
                        _valueCallback.onValueChanged(_progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    _tracking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    _tracking = false;

                    if (_valueCallback != null) {
                        _valueCallback.onValueChanged(_progress);
                    }
                }
            });

            // Converts the stored starting value to a bar position; the listener is already
            // attached, so this also runs it with fromUser false.
            setProgressInternal(seekBar, valueLabel, _progress - _min);

            // Shared by both buttons; closing the dialog without a button does not call it.
            DialogInterface.OnClickListener handler = (dialog, which) -> {
                if (_dialogCallback != null) {
                    _dialogCallback.onDismissed(which, _progress);
                }
            };

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);

            builder.setTitle(_title);
            if (_message != null && _message.length() > 0) {
                builder.setMessage(_message);
            }

            // The positive button is added even with empty text, while cancel appears only when
            // non-empty.
            builder.setPositiveButton(_okButton, handler);

            if (_cancelButton != null && _cancelButton.length() > 0) {
                builder.setNegativeButton(_cancelButton, handler);
            }

            builder.setView(content);

            return builder.create();
        }

        static int getProgress(Builder instance) {
            return instance._progress;
        }

        static SeekBarValueCallback getValueCallback(Builder instance) {
            return instance._valueCallback;
        }

        /**
         * Static entry the bar listener uses to reach setProgressInternal.
         */
        static void applyProgress(Builder instance, SeekBar seekBar, TextView label, int progress) {
            instance.setProgressInternal(seekBar, label, progress);
        }

        /**
         * Example with min 10, max 60 and step 5, bar position 23: value 33, snapped to 30, bar
         * moved to 20. Snapping counts from zero, not from min: with min 3 and step 5, position 0
         * gives 3, snaps to 0, then clamps back to 3.
         */
        private void setProgressInternal(SeekBar seekBar, TextView label, int progress) {

            _progress = progress + _min;
            if (_step > 0) {
                // Integer division truncates toward zero; a step of 0 or less skips snapping.
                _progress = (_progress / _step) * _step;
            }

            if (_progress < _min) {
                _progress = _min;
            } else if (_progress > _max) {
                _progress = _max;
            }

            if (seekBar != null) {
                int value = _progress - _min;
                // setProgress re-enters onProgressChanged; once the bar already shows the snapped
                // position, no further call is made, which ends the loop.
                if (value != seekBar.getProgress()) {
                    seekBar.setProgress(_progress - _min);
                }
            }

            if (label != null) {
                String text = "";
                if (_valueFormatter != null) {
                    text = _valueFormatter.formatValue(_progress);
                } else {
                    text = String.valueOf(_progress);
                }

                // A null from the formatter is shown as empty text.
                if (text == null) {
                    text = "";
                }

                label.setText(PreferenceHelper.applyValueAccent(_context, text, text));
            }
        }
    }
}
