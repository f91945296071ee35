/*
 * Displays one payment card as a list row: a constructor inflates the row layout and keeps its
 * icon, number, expiry and code views, and setCreditCard fills those views from a CreditCard each
 * time the row is bound. The number is masked down to its last four characters, and the expiry is
 * shown as month and year.
 */
package com.obdetra.androidphone.ObjectTables.CreditCards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.libmoneywiz.Core.CoreData.CreditCard;
import com.brivivik.androidphone_free.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AccountCreditCardsTableViewCell extends RelativeLayout {

    private ImageView cardIconImageView;
    private TextView cardNumberLabel,cardExpireDateLabel;
    private TextView cardCCVLabel;

    public AccountCreditCardsTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountCreditCardsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor inflates the row and looks up its child views. The layout is inflated
     * against root with attachToRoot false, so it takes root's layout parameters but is added to
     * this view here. The custom font is skipped in the layout editor preview.
     */
    public AccountCreditCardsTableViewCell(Context context, ViewGroup root){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childView = inflater.inflate(R.layout.cell_account_credit_card, root, false);
        addView(childView);

        cardIconImageView = (ImageView) childView.findViewById(R.id.cardIconImageView);
        cardNumberLabel = (TextView) childView.findViewById(R.id.cardNumberLabel);
        cardExpireDateLabel = (TextView) childView.findViewById(R.id.cardExpireDateLabel);
        cardCCVLabel = (TextView) childView.findViewById(R.id.cardCCVLabel);

        if(!isInEditMode()){
            GraphicsHelper.applyCustomFont(getContext(), this);
        }

    }

    /**
     * Numbers of four characters or fewer are shown unmasked, and a null number sets no number
     * text.
     */
    public void setCreditCard(CreditCard creditCard) {
        cardIconImageView.setImageBitmap(creditCard.creditCardIcon());
        if(creditCard.getNumber() != null && creditCard.getNumber().length() <= 4) {
            cardNumberLabel.setText(creditCard.getNumber());
        }
        else {
            if(creditCard.getNumber() != null) {
                // Mask all but the last four digits, grouping the mask in blocks of four
                String numberString = "";
                String lastLetters = creditCard.getNumber().substring(creditCard.getNumber().length() - 4);
                int count = 0;

                // Walks the masked part from right to left, putting a dash before every fourth x;
                // the i != 0 test keeps a dash off the leftmost position. For a 16-digit number
                // ending 4444 this gives xxxx-xxxx-xxxx-4444, and for a 9-digit number ending 6789
                // it gives xxxxx-6789.
                for (int i = creditCard.getNumber().length() - 4 - 1; i >= 0; i--) {
                    if (count % 4 == 0 && i != 0) {
                        numberString = "-" + numberString;
                    }
                    numberString = "x" + numberString;
                    count++;
                }
                numberString = numberString + lastLetters;
                cardNumberLabel.setText(numberString);
            }
        }
        cardCCVLabel.setText(creditCard.getCcvCode());

        // The pattern is built per call with the default locale. A card with no expiry date
        // shows an empty label.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM / yyyy", Locale.getDefault());
        cardExpireDateLabel.setText(creditCard.getExpiryDate() != null ? dateFormat.format(creditCard.getExpiryDate()) : "");
    }

}
