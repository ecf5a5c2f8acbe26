/*
 * Main menu screen with five operation cards. Each card has haptic feedback enabled, and the
 * shipping card opens activity_doc_list with a vibration tap. The back gesture is intercepted to
 * ask before leaving, and choosing "Да" in that dialog ends the app's activities in the task.
 */
package com.example.test_dezign;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

// Класс главного меню приложения (навигация по основным функциям и обработка системных событий)
public class activity_menu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_menu);

        MaterialCardView cardReceiving = findViewById(R.id.cardReceiving);
        MaterialCardView cardShipping = findViewById(R.id.cardShipping);
        MaterialCardView cardTransfer = findViewById(R.id.cardTransfer);
        MaterialCardView cardInventory = findViewById(R.id.cardInventory);
        MaterialCardView cardStock = findViewById(R.id.cardStock);

        // performHapticFeedback in the click listener does nothing for a view whose haptic
        // feedback is disabled, so these calls turn it on for each card.
        cardReceiving.setHapticFeedbackEnabled(true);
        cardShipping.setHapticFeedbackEnabled(true);
        cardTransfer.setHapticFeedbackEnabled(true);
        cardInventory.setHapticFeedbackEnabled(true);
        cardStock.setHapticFeedbackEnabled(true);

        OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
        // The callback is registered enabled and tied to this activity's lifecycle, so every back
        // press while the menu is shown opens the dialog instead of closing the screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitConfirmationDialog();
            }
        };

        dispatcher.addCallback(this, callback);

        setupCardListener(cardShipping, activity_doc_list.class);
    }

    /**
     * Shared click wiring: a tap on the card gives VIRTUAL_KEY feedback and starts targetActivity,
     * leaving the menu on the back stack.
     */
    private void setupCardListener(MaterialCardView cardView, Class<?> targetActivity) {
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                Intent intent = new Intent(activity_menu.this, targetActivity);
                startActivity(intent);
            }
        });
    }

    // Диалоговое окно подтверждения выхода из приложения
    private void showExitConfirmationDialog() {
        new AlertDialog.Builder(this, R.style.IndustrialDark_AlertDialog)
                .setTitle("Подтверждение выхода")

                .setMessage("Вы уверены, что хотите выйти из системы?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity finishes this activity and the activities below it in the
                        // task that share its affinity, not just the menu.
                        finishAffinity();
                    }
                })
                .setNegativeButton("Нет", null)
                .show();
    }
}
