/*
 * Builds the app's single screen. The activity gets a DorbeVoViewModel, binds its methods into one
 * UiActions bundle, and renders DorbeVoApp from the view model's state stream. State flows down
 * into the composables, and every tap or edit flows back up through those bound references. The
 * page index in AppState picks one of four pages under a bottom navigation bar.
 */
package com.dorbevo.demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
    /**
     * viewModels() keeps one instance across activity recreation; the tests read it as
     * rule.activity.vm to inspect state directly.
     */
    val vm: DorbeVoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per onCreate, not on every recomposition, so every composable gets the same
        // lambdas and each one calls straight into this activity's view model.
        val actions = UiActions(
            page = vm::page, draft = vm::draft, teaching = vm::send, check = vm::toggleCheck, reset = vm::reset,
            retry = vm::retryTeaching, sync = vm::sync, dismissError = vm::dismissError, search = vm::searchToShop,
            shopping = vm::shopSend, newShop = vm::newShop, openHistory = vm::openHistory, deleteHistory = vm::deleteHistory,
            favorite = vm::favorite, category = vm::feedCategory, preferences = vm::preferences,
            askProduct = vm::askAboutProduct, testConnection = vm::testConnection, connection = vm::applyConnection,
        )
        setContent {
            // collectAsState without an initial value needs vm.state to be a StateFlow; each new
            // AppState it emits recomposes DorbeVoApp.
            val state by vm.state.collectAsState()
            MaterialTheme { DorbeVoApp(state, actions) }
        }
    }
}

/**
 * The list order fixes the page numbers: 0 feed, 1 tutor, 2 shop, 3 settings. The when in
 * DorbeVoApp and the tests' page = 1 depend on this order, and the tab icon is just the label's
 * first character.
 */
private val tabs = listOf("商品", "教学", "导购", "设置")

@Composable
fun DorbeVoApp(state: AppState, actions: UiActions) {
    Scaffold(bottomBar = {
        NavigationBar {
            tabs.forEachIndexed { i, label ->
                NavigationBarItem(state.page == i, { actions.page(i) }, icon = { Text(label.take(1)) }, label = { Text(label) })
            }
        }
    }) { padding ->
        Column(Modifier.padding(padding).padding(12.dp).fillMaxSize()) {
            // The busy line only informs; it does not block input while a request runs.
            if (state.busy) Text("处理中…", color = MaterialTheme.colorScheme.primary)
            // The error row stays until dismissError clears it.
            state.error?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(actions.dismissError) { Text("知道了") }
                }
            }
            // Any page value other than 0 to 2 falls through to settings.
            when (state.page) {
                0 -> FeedPage(state, actions)
                1 -> TutorPage(state, actions)
                2 -> ShopPage(state, actions)
                else -> SettingsPage(state, actions)
            }
        }
    }
}
