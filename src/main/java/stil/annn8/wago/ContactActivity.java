package stil.annn8.wago;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Shows only the contact layout. No list adapter is set.
 */
public class ContactActivity extends ListActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
	}

}
