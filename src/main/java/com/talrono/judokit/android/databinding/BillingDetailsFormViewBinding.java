/*
 * Turns the billing details form layout into a set of typed view references. Callers either use
 * one of the two inflate overloads, which both end in bind, or pass an already inflated root
 * straight to bind. bind looks up each required child by resource id and stops at the first one
 * that is absent, throwing with that id's resource name. When every view is found, it hands all of
 * them to the private constructor. The result holds nothing but these final references, and the
 * root CoordinatorLayout is exposed twice, as getRoot() and as billingContainer.
 */
package com.talrono.judokit.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.talrono.judokit.android.R;
import com.talrono.judokit.android.ui.cardentry.components.JudoEditTextInputLayout;
import com.talrono.judokit.android.ui.common.ProgressButton;

/**
 * Every reference is final and fixed at construction, so a binding stays tied to the one view tree
 * it was built from. Getting a fresh set of views means inflating or binding again.
 */
public final class BillingDetailsFormViewBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind sets it to the same object that is stored in
   * billingContainer.
   */
  @NonNull
  private final CoordinatorLayout rootView;
  
  @NonNull public final MaterialButton addAddressLineButton;
  
  /**
   * Address lines come as pairs of an inner text field and its wrapping JudoEditTextInputLayout.
   * Each half of a pair has its own id and its own null check in bind, so a layout that drops
   * either half fails to bind.
   */
  @NonNull public final EditText addressLine1TextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout addressLine1TextInputLayout;
  
  @NonNull public final EditText addressLine2TextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout addressLine2TextInputLayout;
  
  @NonNull public final EditText addressLine3TextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout addressLine3TextInputLayout;
  
  /**
   * Not looked up by id. bind assigns the root view itself here, so this is the same object as
   * rootView and getRoot().
   */
  @NonNull public final CoordinatorLayout billingContainer;
  
  @NonNull public final ProgressButton billingDetailsBackButton;
  
  @NonNull public final BottomAppBar billingDetailsBottomAppBar;
  
  @NonNull public final NestedScrollView billingDetailsScrollView;
  
  @NonNull public final ProgressButton billingDetailsSubmitButton;
  
  @NonNull public final TextView billingDetailsTextView;
  
  @NonNull public final EditText cityTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout cityTextInputLayout;
  
  @NonNull public final ConstraintLayout constraintLayout;
  
  /**
   * Country is typed as AutoCompleteTextView rather than plain EditText, so callers can give it a
   * suggestion adapter and drop-down. The same holds for the state field below.
   */
  @NonNull public final AutoCompleteTextView countryTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout countryTextInputLayout;
  
  @NonNull public final EditText emailTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout emailTextInputLayout;
  
  /**
   * Flow is a ConstraintLayout virtual layout helper that positions the views it references. All
   * three are bound by id like any other view, so each must exist in the layout or bind throws.
   */
  @NonNull public final Flow flow1;
  
  @NonNull public final Flow flow2;
  
  @NonNull public final Flow flow3;
  
  @NonNull public final EditText mobileNumberTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout mobileNumberTextInputLayout;
  
  @NonNull public final EditText phoneCountryCodeTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout phoneCountryCodeTextInputLayout;
  
  @NonNull public final EditText postalCodeTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout postalCodeTextInputLayout;
  
  @NonNull public final AutoCompleteTextView stateTextInputEditText;
  
  @NonNull public final JudoEditTextInputLayout stateTextInputLayout;
  
  private BillingDetailsFormViewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton addAddressLineButton,
      @NonNull EditText addressLine1TextInputEditText,
      @NonNull JudoEditTextInputLayout addressLine1TextInputLayout,
      @NonNull EditText addressLine2TextInputEditText,
      @NonNull JudoEditTextInputLayout addressLine2TextInputLayout,
      @NonNull EditText addressLine3TextInputEditText,
      @NonNull JudoEditTextInputLayout addressLine3TextInputLayout,
      @NonNull CoordinatorLayout billingContainer, @NonNull ProgressButton billingDetailsBackButton,
      @NonNull BottomAppBar billingDetailsBottomAppBar,
      @NonNull NestedScrollView billingDetailsScrollView,
      @NonNull ProgressButton billingDetailsSubmitButton, @NonNull TextView billingDetailsTextView,
      @NonNull EditText cityTextInputEditText, @NonNull JudoEditTextInputLayout cityTextInputLayout,
      @NonNull ConstraintLayout constraintLayout,
      @NonNull AutoCompleteTextView countryTextInputEditText,
      @NonNull JudoEditTextInputLayout countryTextInputLayout,
      @NonNull EditText emailTextInputEditText, @NonNull JudoEditTextInputLayout emailTextInputLayout,
      @NonNull Flow flow1, @NonNull Flow flow2, @NonNull Flow flow3,
      @NonNull EditText mobileNumberTextInputEditText,
      @NonNull JudoEditTextInputLayout mobileNumberTextInputLayout,
      @NonNull EditText phoneCountryCodeTextInputEditText,
      @NonNull JudoEditTextInputLayout phoneCountryCodeTextInputLayout,
      @NonNull EditText postalCodeTextInputEditText,
      @NonNull JudoEditTextInputLayout postalCodeTextInputLayout,
      @NonNull AutoCompleteTextView stateTextInputEditText,
      @NonNull JudoEditTextInputLayout stateTextInputLayout) {
    this.rootView = rootView;
    this.addAddressLineButton = addAddressLineButton;
    this.addressLine1TextInputEditText = addressLine1TextInputEditText;
    this.addressLine1TextInputLayout = addressLine1TextInputLayout;
    this.addressLine2TextInputEditText = addressLine2TextInputEditText;
    this.addressLine2TextInputLayout = addressLine2TextInputLayout;
    this.addressLine3TextInputEditText = addressLine3TextInputEditText;
    this.addressLine3TextInputLayout = addressLine3TextInputLayout;
    this.billingContainer = billingContainer;
    this.billingDetailsBackButton = billingDetailsBackButton;
    this.billingDetailsBottomAppBar = billingDetailsBottomAppBar;
    this.billingDetailsScrollView = billingDetailsScrollView;
    this.billingDetailsSubmitButton = billingDetailsSubmitButton;
    this.billingDetailsTextView = billingDetailsTextView;
    this.cityTextInputEditText = cityTextInputEditText;
    this.cityTextInputLayout = cityTextInputLayout;
    this.constraintLayout = constraintLayout;
    this.countryTextInputEditText = countryTextInputEditText;
    this.countryTextInputLayout = countryTextInputLayout;
    this.emailTextInputEditText = emailTextInputEditText;
    this.emailTextInputLayout = emailTextInputLayout;
    this.flow1 = flow1;
    this.flow2 = flow2;
    this.flow3 = flow3;
    this.mobileNumberTextInputEditText = mobileNumberTextInputEditText;
    this.mobileNumberTextInputLayout = mobileNumberTextInputLayout;
    this.phoneCountryCodeTextInputEditText = phoneCountryCodeTextInputEditText;
    this.phoneCountryCodeTextInputLayout = phoneCountryCodeTextInputLayout;
    this.postalCodeTextInputEditText = postalCodeTextInputEditText;
    this.postalCodeTextInputLayout = postalCodeTextInputLayout;
    this.stateTextInputEditText = stateTextInputEditText;
    this.stateTextInputLayout = stateTextInputLayout;
  }

  /**
   * Satisfies ViewBinding, so generic code can take the root without knowing this class.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no LayoutParams from a container and is attached nowhere.
   * The caller must add getRoot() to a view group itself.
   */
  @NonNull
  public static BillingDetailsFormViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Both public inflate paths pass through here, and the result is a binding whether or not the
   * root was attached.
   */
  @NonNull
  public static BillingDetailsFormViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attachToParent is true. A non-null parent
    // still supplies LayoutParams for the root. Attaching separately below keeps the returned View
    // as the inflated root rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.billing_details_form_view, parent, false);
    // When attachToParent is true the parent must be non-null, otherwise the addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching. If a required child is missing, the exception is thrown with the
    // root already added to parent.
    return bind(root);
  }

  /**
   * Works on any already inflated root. The root must be a CoordinatorLayout, or the cast further
   * down throws ClassCastException.
   */
  @NonNull
  public static BillingDetailsFormViewBinding bind(@NonNull View rootView) {
    // Any missing view leaves the block with its id kept for the error message.
    int id;
    // Lookups run in the same order as the fields, so when several views are missing only the
    // first in that order is reported. For example, with both city views absent the message names
    // cityTextInputEditText, not cityTextInputLayout. The success path returns from inside the
    // block and never reaches the throw below.
    missingId: {
      id = R.id.addAddressLineButton;
      // findChildViewById searches under rootView and returns null rather than throwing when
      // nothing matches. Each null check then turns that absence into the single error path after
      // the block.
      MaterialButton addAddressLineButton = ViewBindings.findChildViewById(rootView, id);
      if (addAddressLineButton == null) {
        break missingId;
      }

      id = R.id.addressLine1TextInputEditText;
      EditText addressLine1TextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (addressLine1TextInputEditText == null) {
        break missingId;
      }

      id = R.id.addressLine1TextInputLayout;
      JudoEditTextInputLayout addressLine1TextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLine1TextInputLayout == null) {
        break missingId;
      }

      id = R.id.addressLine2TextInputEditText;
      EditText addressLine2TextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (addressLine2TextInputEditText == null) {
        break missingId;
      }

      id = R.id.addressLine2TextInputLayout;
      JudoEditTextInputLayout addressLine2TextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLine2TextInputLayout == null) {
        break missingId;
      }

      id = R.id.addressLine3TextInputEditText;
      EditText addressLine3TextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (addressLine3TextInputEditText == null) {
        break missingId;
      }

      id = R.id.addressLine3TextInputLayout;
      JudoEditTextInputLayout addressLine3TextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (addressLine3TextInputLayout == null) {
        break missingId;
      }

      // Taken from the root by cast instead of by id, so no null check is needed. A root of the
      // wrong type fails here with ClassCastException, and only after all the address views above
      // were found. A missing earlier view reports a NullPointerException instead.
      CoordinatorLayout billingContainer = (CoordinatorLayout) rootView;

      id = R.id.billingDetailsBackButton;
      ProgressButton billingDetailsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (billingDetailsBackButton == null) {
        break missingId;
      }

      id = R.id.billingDetailsBottomAppBar;
      BottomAppBar billingDetailsBottomAppBar = ViewBindings.findChildViewById(rootView, id);
      if (billingDetailsBottomAppBar == null) {
        break missingId;
      }

      id = R.id.billingDetailsScrollView;
      NestedScrollView billingDetailsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (billingDetailsScrollView == null) {
        break missingId;
      }

      id = R.id.billingDetailsSubmitButton;
      ProgressButton billingDetailsSubmitButton = ViewBindings.findChildViewById(rootView, id);
      if (billingDetailsSubmitButton == null) {
        break missingId;
      }

      id = R.id.billingDetailsTextView;
      TextView billingDetailsTextView = ViewBindings.findChildViewById(rootView, id);
      if (billingDetailsTextView == null) {
        break missingId;
      }

      id = R.id.cityTextInputEditText;
      EditText cityTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (cityTextInputEditText == null) {
        break missingId;
      }

      id = R.id.cityTextInputLayout;
      JudoEditTextInputLayout cityTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (cityTextInputLayout == null) {
        break missingId;
      }

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.countryTextInputEditText;
      AutoCompleteTextView countryTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (countryTextInputEditText == null) {
        break missingId;
      }

      id = R.id.countryTextInputLayout;
      JudoEditTextInputLayout countryTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (countryTextInputLayout == null) {
        break missingId;
      }

      id = R.id.emailTextInputEditText;
      EditText emailTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInputEditText == null) {
        break missingId;
      }

      id = R.id.emailTextInputLayout;
      JudoEditTextInputLayout emailTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailTextInputLayout == null) {
        break missingId;
      }

      id = R.id.flow1;
      Flow flow1 = ViewBindings.findChildViewById(rootView, id);
      if (flow1 == null) {
        break missingId;
      }

      id = R.id.flow2;
      Flow flow2 = ViewBindings.findChildViewById(rootView, id);
      if (flow2 == null) {
        break missingId;
      }

      id = R.id.flow3;
      Flow flow3 = ViewBindings.findChildViewById(rootView, id);
      if (flow3 == null) {
        break missingId;
      }

      id = R.id.mobileNumberTextInputEditText;
      EditText mobileNumberTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (mobileNumberTextInputEditText == null) {
        break missingId;
      }

      id = R.id.mobileNumberTextInputLayout;
      JudoEditTextInputLayout mobileNumberTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (mobileNumberTextInputLayout == null) {
        break missingId;
      }

      id = R.id.phoneCountryCodeTextInputEditText;
      EditText phoneCountryCodeTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryCodeTextInputEditText == null) {
        break missingId;
      }

      id = R.id.phoneCountryCodeTextInputLayout;
      JudoEditTextInputLayout phoneCountryCodeTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneCountryCodeTextInputLayout == null) {
        break missingId;
      }

      id = R.id.postalCodeTextInputEditText;
      EditText postalCodeTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeTextInputEditText == null) {
        break missingId;
      }

      id = R.id.postalCodeTextInputLayout;
      JudoEditTextInputLayout postalCodeTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeTextInputLayout == null) {
        break missingId;
      }

      id = R.id.stateTextInputEditText;
      AutoCompleteTextView stateTextInputEditText = ViewBindings.findChildViewById(rootView, id);
      if (stateTextInputEditText == null) {
        break missingId;
      }

      id = R.id.stateTextInputLayout;
      JudoEditTextInputLayout stateTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (stateTextInputLayout == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the rootView field,
      // so that field and billingContainer hold the same object.
      return new BillingDetailsFormViewBinding((CoordinatorLayout) rootView, addAddressLineButton,
          addressLine1TextInputEditText, addressLine1TextInputLayout, addressLine2TextInputEditText,
          addressLine2TextInputLayout, addressLine3TextInputEditText, addressLine3TextInputLayout,
          billingContainer, billingDetailsBackButton, billingDetailsBottomAppBar,
          billingDetailsScrollView, billingDetailsSubmitButton, billingDetailsTextView,
          cityTextInputEditText, cityTextInputLayout, constraintLayout, countryTextInputEditText,
          countryTextInputLayout, emailTextInputEditText, emailTextInputLayout, flow1, flow2, flow3,
          mobileNumberTextInputEditText, mobileNumberTextInputLayout, phoneCountryCodeTextInputEditText,
          phoneCountryCodeTextInputLayout, postalCodeTextInputEditText, postalCodeTextInputLayout,
          stateTextInputEditText, stateTextInputLayout);
    }
    // getResourceName returns the full id name in package:type/entry form, so the message points
    // at the absent layout entry, such as one ending in id/flow2 when that Flow is missing. It
    // throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, matching the @NonNull contract of the
    // fields, and no partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
