package a.b.e.a;

import a.b.f.a.e;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under its shrunk name. A platform fragment (Host)
 * holds it and hands on each lifecycle call, since subclasses declare a static getTag() that
 * android.app.Fragment's final getTag() would not allow.
 */
public class i {

    public final Host host = new Host(this);

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onStart, onResume, onPause, onStop, onDestroy
    public void e0() {}
    public void d0() {}
    public void a0() {}
    public void f0() {}
    public void R() {}

    public void a(Menu menu, MenuInflater menuInflater) {}

    public void a(int requestCode, String[] permissions, int[] grantResults) {}

    public void c(boolean hasMenu) {
        host.setHasOptionsMenu(hasMenu);
    }

    public void a(String[] permissions, int requestCode) {
        host.requestPermissions(permissions, requestCode);
    }

    public void a(Intent intent) {
        host.startActivity(intent);
    }

    public void a(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    public e d() {
        return (e) host.getActivity();
    }

    public Bundle i() {
        return host.getArguments();
    }

    // setArguments
    public void b(Bundle args) {
        host.setArguments(args);
    }

    public Context k() {
        return host.getContext();
    }

    public Resources v() {
        return host.getResources();
    }

    public static class Host extends android.app.Fragment {
        public final i fragment;

        public Host(i fragment) {
            this.fragment = fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return fragment.a(inflater, container, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            fragment.e0();
        }

        @Override
        public void onResume() {
            super.onResume();
            fragment.d0();
        }

        @Override
        public void onPause() {
            super.onPause();
            fragment.a0();
        }

        @Override
        public void onStop() {
            super.onStop();
            fragment.f0();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            fragment.R();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            fragment.a(menu, inflater);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            fragment.a(requestCode, permissions, grantResults);
        }
    }
}
