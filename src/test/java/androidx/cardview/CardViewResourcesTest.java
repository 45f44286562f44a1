/*
 * Robolectric test with two checks. First, each int field of the cardview R attr, color, dimen and
 * style classes must equal the id that getIdentifier resolves for its name and type. Second, a
 * CardView built from a synthetic AttributeSet must read those attributes.
 */
package androidx.cardview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.cardview.widget.CardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The committed androidx.cardview R (not generated) must hold the ids the resource table gives.
 */
@RunWith(RobolectricTestRunner.class)
public class CardViewResourcesTest {

    @Test
    public void committedIdsMatchTheTableAndCardViewReadsItsAttributes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int checked = 0;
        for (Class<?> type : new Class<?>[]{R.attr.class, R.color.class, R.dimen.class, R.style.class}) {
            for (Field field : type.getFields()) {
                if (field.getType() != int.class) continue;
                // Style field names carry underscores where style resource names have dots, so
                // each name is turned back before lookup; the other types keep their field names.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                assertEquals(type.getSimpleName() + "/" + name, field.getInt(null),
                        activity.getResources().getIdentifier(name, type.getSimpleName(), activity.getPackageName()));
                checked++;
            }
        }
        // The count is pinned at 23, so adding or removing a field in these classes fails the
        // test.
        assertEquals(23, checked);

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.cardCornerRadius, "12dp")
                .addAttribute(R.attr.cardBackgroundColor, "#ff336699")
                .addAttribute(R.attr.contentPadding, "5dp")
                .build();
        CardView card = new CardView(activity, attrs);
        // px converts the 12dp given in the attribute with the test display metrics, so the
        // comparison holds at any density.
        assertEquals(px(activity, 12), card.getRadius(), 0.01f);
        assertEquals(Color.parseColor("#ff336699"), card.getCardBackgroundColor().getDefaultColor());
        assertEquals(Math.round(px(activity, 5)), card.getContentPaddingLeft());
        // Not set: the default elevation from the library's dimen.
        assertEquals(activity.getResources().getDimension(R.dimen.cardview_default_elevation), card.getCardElevation(), 0.01f);
    }

    private static float px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
