package com.selsania.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsania.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An extension of {@link android.widget.LinearLayout LinearLayout} to enable
 * pre-loading a LinearLayout layout with another layout in order to 'pop up'
 * the new layout when requested.
 */
public class DeflatableLinearLayout extends LinearLayout {
	private boolean inflater_fill = false;
    private boolean deflater_fill = false;
	
	private Context ctx;
    int[] indices = {0,1,2};
    
	private static final int[] STATES = { R.attr.is_deflated };

	// Whether the user container is inflated or deflated
	private boolean isDeflated = false;

	// The actual container wrapped by this LinearLayout
	private LinearLayout inner;

	// The icon to display at the inflate trigger to pop out the inner layout
	private int inflater_button = R.drawable.btn_inflate;
	private float inflater_rotation = 0;
	private boolean inflater_rotate = true;
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;
	
	private RelativeLayout parent;
	private ImageView inflate;

	// The icon to display at the deflate trigger to pop the inner layout in
	private int deflater_button = R.drawable.btn_deflate;
	private String deflater_onClick = null;
	private float deflater_rotation = 0;
	private boolean deflater_rotate = true;
	private String deflater_text = null;
	private View deflate;

	/**
	 * Constructor with only a (Application) context (for inflating caused
	 * programmatically)
	 * 
	 * @param context
	 *            Context
	 */
	public DeflatableLinearLayout(Context context) {
		super(context);
		ctx = context;
        addOnAttachStateChangeListener(new OnAttachment());
		configureStyle();
		createInner(context, null, 0);
	}

	/**
	 * Inflate from XML layout
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 */
	public DeflatableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
        addOnAttachStateChangeListener(new OnAttachment());
		// Attributes must load before configureStyle() zeroes the padding, because loadAttrs()
		// copies the XML padding into the padding fields. This constructor leaves those fields at
		// 0.
		loadAttrs(context, attrs);
		configureStyle();
		createInner(context, attrs, 0);
	}

	/**
	 * Inflate from XML layout with style
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 * @param defStyle
	 *            Style ID
	 */
	public DeflatableLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
        addOnAttachStateChangeListener(new OnAttachment());
		loadAttrs(context, attrs);
		configureStyle();
		createInner(context, attrs, defStyle);
	}

    private final class OnAttachment implements OnAttachStateChangeListener {
        @Override public void onViewDetachedFromWindow(View v) { }
        
        @Override
        public void onViewAttachedToWindow(View v) {
            ViewParent viewParent = v.getParent();
            // Only a RelativeLayout parent is kept. A fill-style deflater is added to it as a
            // sibling of this view, and only if it has no parent yet, so reattaching does not add
            // it twice.
            parent = viewParent instanceof RelativeLayout ? (RelativeLayout) viewParent : null;
            if(deflater_fill && deflate !=null && deflate.getParent() == null) {
	            if(parent instanceof RelativeLayout) {
	            	parent.addView(deflate);
	            }
            }
        }
    }
    
	/**
	 * Set the general style for this view, such as the border drawable.
	 */
	private void configureStyle() {
		setBackgroundResource(R.drawable.deflatable_layout);
		// This runs after loadAttrs(), so in horizontal orientation both rotations become 90
		// whatever the XML gave.
		if (getOrientation() == LinearLayout.HORIZONTAL) {
			deflater_rotation = 90;
			inflater_rotation = 90;
		}
		setPadding(0, 0, 0, 0);
	}

	/**
	 * Load the attributes from the original XML definition
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 */
	private void loadAttrs(Context context, AttributeSet attrs) {
		// Indices below refer to positions within R.styleable.DeflatableLinearLayout
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DeflatableLinearLayout, 0, 0);
		try {
		    // With start position 0 or 2, the icon goes first and the deflater last: [inflate,
		    // inner, deflate]. With 1 or 3, inflate goes at 1 and deflate at 0: [deflate, inner,
		    // inflate]. Other values keep {0,1,2}.
		    int startPos =a.getInteger(R.styleable.DeflatableLinearLayout_start_position, 0);
			if (startPos == 0 || startPos == 2) {
			    indices[0]=0;
			    indices[2]=2;
			} else if (startPos == 1 || startPos == 3) {
                indices[0]=1;
                indices[2]=0;
			}
            inflater_button = a.getResourceId(R.styleable.DeflatableLinearLayout_inflater_button, inflater_button);
            inflater_rotation = a.getFloat(R.styleable.DeflatableLinearLayout_inflater_rotation, inflater_rotation);
            deflater_button = a.getResourceId(R.styleable.DeflatableLinearLayout_deflater_button, deflater_button);
            deflater_rotation = a.getFloat(R.styleable.DeflatableLinearLayout_deflater_rotation, deflater_rotation);
			deflater_rotate = a.getBoolean(R.styleable.DeflatableLinearLayout_deflater_rotate, deflater_rotate);
			inflater_rotate = a.getBoolean(R.styleable.DeflatableLinearLayout_inflater_rotate, inflater_rotate);
			inflater_fill = a.getBoolean(R.styleable.DeflatableLinearLayout_inflater_fill, inflater_fill);
			deflater_fill = a.getBoolean(R.styleable.DeflatableLinearLayout_deflater_fill, deflater_fill);
			deflater_onClick = a.getString(R.styleable.DeflatableLinearLayout_deflater_onClick);
            deflater_text = a.getString(R.styleable.DeflatableLinearLayout_deflater_text);
            paddingLeft = getPaddingLeft();
            paddingRight = getPaddingRight();
            paddingTop = getPaddingTop();
            paddingBottom = getPaddingBottom();
			// deflater_fill is already read by this point, so the first drawable-state refresh can
			// merge its state.
			setState(a.getBoolean(R.styleable.DeflatableLinearLayout_is_deflated, isDeflated));
        } finally {
            a.recycle();
		}
	}

	/**
	 * Create the inner container layout and the inflate/deflate icons
	 * 
	 * @param context
	 *            Context
	 * @param attrs
	 *            AttributeSet
	 * @param defStyle
	 *            Style ID
	 */
	private void createInner(Context context, AttributeSet attrs, int defStyle) {
		// Instantiate inflate and deflate 'icons'

		inflate = new ImageView(context);
		inflate.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if(!inflater_fill) {
		    inflate.setPadding(2, 2, 2, 2);
		}
		
		if (inflater_rotate) {
			inflate.setRotation(inflater_rotation);
		}

		// An image deflater is used only when there is no text and a nonzero icon. Otherwise a
		// Button is built.
		if(deflater_text == null && deflater_button !=0) {
			deflate = new ImageView(context);
	        ((ImageView)deflate).setScaleType(ImageView.ScaleType.FIT_XY);
			if(!deflater_fill) {
			    deflate.setPadding(2,2,2,2);
			}
	        
			if (deflater_rotate) {
				deflate.setRotation(deflater_rotation);
			}
			((ImageView)deflate).setImageResource(deflater_button);
			setDeflaterClickListener();
		} else {
			// These rules place the button to the right of this view by its id at construction
			// time. They matter only in fill mode, when the button lives in the RelativeLayout
			// parent.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, getId());
			params.addRule(RelativeLayout.ALIGN_BOTTOM, getId());
			params.addRule(RelativeLayout.ALIGN_TOP, getId());
	        deflate = new Button(ctx);
	        deflate.setBackgroundResource(R.drawable.share_button);
	        ((Button)deflate).setTextColor(ctx.getResources().getColor(R.color.selsania_blue));
	        if(deflater_text != null) {
	            ((Button)deflate).setText(deflater_text);
	        }
	        setDeflaterClickListener();
	        deflate.setLayoutParams(params);
		}
		
		inner = new LinearLayout(context);
		inner.setOrientation(getOrientation());
		inner.setGravity(Gravity.CENTER);

		inflate.setImageResource(inflater_button);
		inflate.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon toggles between the two states.
				if (isDeflated) {
					inflate();
				} else {
					deflate();
				}
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		LinearLayout.LayoutParams lic = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Set initial visibilities based on current collapsed state
		if (isDeflated) {
			inner.setVisibility(GONE);
			if (deflate != null) {
				deflate.setVisibility(GONE);
			}
			lic.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
		} else {
			setInflatedMargins(lic);
		}

		// Set initial visibilities based on if you want fill style for deflater
		if(deflater_fill) {
		    // In fill mode the inner container gets the original right padding as its right
		    // margin.
		    lp.setMargins(0, 0, paddingRight, 0);
		}
		

		// Create the layout and add everything to the correct places

		// Add inner LinearLayout
		super.addView(inner, 0, lp);
		// Add inflater button
		super.addView(inflate, indices[0], lic);
		// Add deflate button if set to be drawn
		if (!deflater_fill) {
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			deflate.setLayoutParams(lp2);
			super.addView(deflate, indices[2], lp2);
		}
	}

	private void setDeflaterClickListener() {
		if (deflater_onClick == null) {
			deflate.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deflate();
				}
			});
		} else {
			try {
				// The method is looked up once, on the context's class. It must be public and take
				// a single View. If it is absent, construction fails.
				final Method clicker = getContext().getClass().getMethod(deflater_onClick, View.class);
				deflate.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Errors from the call are rethrown unchecked when the view is
							// clicked.
							clicker.invoke(getContext(), v);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						} catch (IllegalArgumentException e) {
							throw new RuntimeException(e);
						} catch (InvocationTargetException e) {
							throw new RuntimeException(e);
						}
					}
				});
			} catch (NoSuchMethodException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	/**
	 * Sets the deflated/inflated state of the user container
	 * 
	 * @param isDeflated
	 *            boolean value to match inflated/deflated state
	 */
	private void setState(boolean isDeflated) {
		this.isDeflated = isDeflated;
		refreshDrawableState();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots leave room for the deflated and fill states merged below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		if (isDeflated) {
			mergeDrawableStates(drawableState, STATES);
		}
		if (deflater_fill) {
            final int[] DFILLED_STATES = { R.attr.deflater_fill };
			mergeDrawableStates(drawableState, DFILLED_STATES);
		}
		return drawableState;
	}

	// Methods below are used to add sub-views to the user container

	@Override
	public void addView(View child, int width, int height) {
		// Views added from outside, including from XML, go into the inner container.
		inner.addView(child, width, height);
	}

	@Override
	public void addView(View child, int index) {
		inner.addView(child, index);
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		inner.addView(child, params);
	}

	@Override
	public void addView(View child) {
		inner.addView(child);
	}

	/**
	 * Close down the inner container
	 */
	public void deflate() {
		// Visibility of the user container
		inner.setVisibility(GONE);
		// No null check is needed because createInner() always sets deflate.
		deflate.setVisibility(GONE);

		// Margins of the inflate icon
		LayoutParams lic = (LayoutParams) inflate.getLayoutParams();

		// When deflated, the icon takes the full original padding as its margins.
		lic.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// Drawable state
		setState(true);
	}

	/**
	 * Open up the inner container
	 */
	public void inflate() {
		// Visibility of the user container
		inner.setVisibility(VISIBLE);
		if (deflate != null) {
			deflate.setVisibility(VISIBLE);
		}

		// Margins of the inflate icon
		LayoutParams lic = (LayoutParams) inflate.getLayoutParams();
		setInflatedMargins(lic);

		// Drawable state
		setState(false);
	}

	/**
	 * The margin on the side facing the inner container is dropped. For example, padding 8 on all
	 * sides gives (8,8,0,8) when horizontal and (8,0,8,8) when vertical.
	 */
	private void setInflatedMargins(LinearLayout.LayoutParams params) {
        int realLeft = paddingLeft;
        int realRight = paddingRight;
        int realBottom = paddingBottom;
        int realTop = paddingTop;
        
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            realRight = 0;
        } else {
            realTop = 0;
        }
        params.setMargins(realLeft, realTop, realRight, realBottom);
	}
	
	/**
	 * A fill-style deflater sits outside this layout, so its visibility has to be kept in step
	 * here. When this view is shown, the deflater stays hidden if the layout is deflated.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(deflater_fill && deflate != null) {
		    if(visibility==VISIBLE) {
		        deflate.setVisibility(isDeflated ? GONE : VISIBLE);
		    } else {
		        deflate.setVisibility(visibility);
		    }
		}
		super.setVisibility(visibility);
	}

}
