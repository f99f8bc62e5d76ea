/*
 * A ViewModel exposes the nodes as LiveData, and a composable mirrors them into Compose state, so
 * each new list triggers recomposition. The observer is added when the composable enters
 * composition and removed when it leaves or when the view model changes. Only LanguagePair items
 * are drawn, one padded Text per translation, and the whole list is a single click target.
 */
package ui.compose

import android.os.Parcelable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

class NodesViewModel : ViewModel() {
    /**
     * Writers set mutableNodes, and readers get the read-only nodes view of the same object.
     */
    val mutableNodes = MutableLiveData<ArrayList<Parcelable>>()
    val nodes: LiveData<ArrayList<Parcelable>> = mutableNodes
}

/**
 * Lists the translation of each node; a tap anywhere closes.
 */
@Composable
fun ContentScreen(viewModel: NodesViewModel, onClose: () -> Unit) {
    // Seeded with the current value, so a list set before composition shows at once; it is null
    // until something is posted.
    var nodes by remember { mutableStateOf(viewModel.nodes.value) }
    DisposableEffect(viewModel) {
        val observer = Observer<ArrayList<Parcelable>> { nodes = it }
        // observeForever needs no lifecycle owner, which is why the matching removeObserver in
        // onDispose is required.
        viewModel.nodes.observeForever(observer)
        onDispose { viewModel.nodes.removeObserver(observer) }
    }
    LazyColumn(Modifier.fillMaxSize().clickable(onClick = onClose)) {
        // Parcelables that are not LanguagePair are dropped, and a null translation shows as an
        // empty row.
        items(nodes.orEmpty().filterIsInstance<LanguagePair>()) {
            Text(
                text = it.translation.orEmpty(),
                modifier = Modifier.padding(4.dp).background(MaterialTheme.colors.surface).padding(8.dp)
            )
        }
    }
}
