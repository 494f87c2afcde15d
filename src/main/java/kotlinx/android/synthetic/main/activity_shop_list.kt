/*
 * Gives an AppCompatActivity typed properties for the shop list screen: a search field, the list,
 * back and refresh controls, a loading indicator, and a network error view with its message. Each
 * read repeats findViewById by R.id and throws a NullPointerException via !! when the current
 * layout lacks that id.
 */
package kotlinx.android.synthetic.main.activity_shop_list

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import ru.wellalix.customerdisplay.R

val AppCompatActivity.etSearch: EditText get() = findViewById(R.id.etSearch)!!
val AppCompatActivity.rvShopsList: RecyclerView get() = findViewById(R.id.rvShopsList)!!
val AppCompatActivity.ivBack: ImageView get() = findViewById(R.id.ivBack)!!
val AppCompatActivity.btnRefresh: Button get() = findViewById(R.id.btnRefresh)!!
val AppCompatActivity.pbLoading: ProgressBar get() = findViewById(R.id.pbLoading)!!
val AppCompatActivity.networkError: View get() = findViewById(R.id.networkError)!!
val AppCompatActivity.network_error_message: TextView get() = findViewById(R.id.network_error_message)!!
