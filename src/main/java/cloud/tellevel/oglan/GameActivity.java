package cloud.tellevel.oglan;

import androidx.appcompat.app.AppCompatActivity;

/** Game screen: the lobby opens it once a seat is stored. */
public class GameActivity extends AppCompatActivity {}
