package com.elveto.aisoulmate.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elveto.aisoulmate.R;
import com.elveto.aisoulmate.databinding.ActivityMainBinding;

/**
 * Hosts the four tabs. Each tab's fragment is created once and then shown or hidden, so a tab
 * keeps its state while another one is in front.
 */
public class MainActivity extends AppCompatActivity {

    private ActivityMainBinding binding;
    private final Fragment[] tabs = new Fragment[4];
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.bottomNav.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) showTab(0);
            else if (id == R.id.nav_chat) showTab(1);
            else if (id == R.id.nav_discover) showTab(2);
            else if (id == R.id.nav_me) showTab(3);
            else return false;
            return true;
        });
        showTab(0);
    }

    public void switchToMe() {
        binding.bottomNav.setSelectedItemId(R.id.nav_me);
    }

    public void switchToDiscover() {
        binding.bottomNav.setSelectedItemId(R.id.nav_discover);
    }

    private void showTab(int index) {
        if (index == current) return;
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (current >= 0) tx.hide(tabs[current]);
        if (tabs[index] == null) {
            tabs[index] = createTab(index);
            tx.add(R.id.fragment_container, tabs[index]);
        } else {
            tx.show(tabs[index]);
        }
        tx.commit();
        current = index;
    }

    private Fragment createTab(int index) {
        switch (index) {
            case 1: return new ChatListFragment();
            case 2: return new DiscoverFragment();
            case 3: return new ProfileFragment();
            default: return new HomeFragment();
        }
    }
}
