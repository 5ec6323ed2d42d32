/*
 * Element-wise vector kernels of MyVecFloat and MyVecDouble, compiled at run time with NVRTC by
 * MyDefaultVecKernels. Every kernel exists twice: "vec_<name>f" for float and "vec_<name>" for
 * double. The first argument is the element count (a Java long), then the result pointer, then
 * the operands. The thread index covers 1D and 2D grids.
 */

#define IDX unsigned long long i = ((unsigned long long)blockIdx.y * gridDim.x + blockIdx.x) * blockDim.x + threadIdx.x; \
    if (i >= n) return;

#define K(name, T) extern "C" __global__ void name(unsigned long long n, T* result

/* result = op(x, y) with x, y vectors */
#define VV_OP(name, expr) \
K(vec_##name##f, float), const float* x, const float* y) { IDX result[i] = (expr); } \
K(vec_##name, double), const double* x, const double* y) { IDX result[i] = (expr); }

/* result = op(x, y) with x a vector and y a scalar */
#define VS_OP(name, expr) \
K(vec_##name##f, float), const float* x, float y) { IDX result[i] = (expr); } \
K(vec_##name, double), const double* x, double y) { IDX result[i] = (expr); }

/* result = op(x, y) with x a scalar and y a vector */
#define SV_OP(name, expr) \
K(vec_##name##f, float), float x, const float* y) { IDX result[i] = (expr); } \
K(vec_##name, double), double x, const double* y) { IDX result[i] = (expr); }

/* one-argument math function: fname##f for float, fname for double */
#define UNARY(fname) \
K(vec_##fname##f, float), const float* x) { IDX result[i] = fname##f(x[i]); } \
K(vec_##fname, double), const double* x) { IDX result[i] = fname(x[i]); }

/* two-argument math function */
#define BINARY(name, ffun, dfun) \
K(vec_##name##f, float), const float* x, const float* y) { IDX result[i] = ffun(x[i], y[i]); } \
K(vec_##name, double), const double* x, const double* y) { IDX result[i] = dfun(x[i], y[i]); }

__device__ double ddivide(double x, double y) { return x / y; }

K(vec_setf, float), float value) { IDX result[i] = value; }
K(vec_set, double), double value) { IDX result[i] = value; }

VV_OP(add, x[i] + y[i])
VV_OP(sub, x[i] - y[i])
VV_OP(mul, x[i] * y[i])
VV_OP(div, x[i] / y[i])

K(vec_negatef, float), const float* x) { IDX result[i] = -x[i]; }
K(vec_negate, double), const double* x) { IDX result[i] = -x[i]; }

VS_OP(addScalar, x[i] + y)
VS_OP(subScalar, x[i] - y)
VS_OP(mulScalar, x[i] * y)
VS_OP(divScalar, x[i] / y)

SV_OP(scalarAdd, x + y[i])
SV_OP(scalarSub, x - y[i])
SV_OP(scalarMul, x * y[i])
SV_OP(scalarDiv, x / y[i])

/* comparisons give 1 or 0 in the vector's type */
VV_OP(lt, x[i] < y[i])
VV_OP(lte, x[i] <= y[i])
VV_OP(eq, x[i] == y[i])
VV_OP(gte, x[i] >= y[i])
VV_OP(gt, x[i] > y[i])
VV_OP(ne, x[i] != y[i])

VS_OP(ltScalar, x[i] < y)
VS_OP(lteScalar, x[i] <= y)
VS_OP(eqScalar, x[i] == y)
VS_OP(gteScalar, x[i] >= y)
VS_OP(gtScalar, x[i] > y)
VS_OP(neScalar, x[i] != y)

UNARY(acos) UNARY(acosh) UNARY(asin) UNARY(asinh) UNARY(atan) UNARY(atanh)
UNARY(cbrt) UNARY(ceil) UNARY(cos) UNARY(cosh) UNARY(cospi)
UNARY(erfc) UNARY(erfcinv) UNARY(erfcx) UNARY(erf) UNARY(erfinv)
UNARY(exp10) UNARY(exp2) UNARY(exp) UNARY(expm1) UNARY(fabs) UNARY(floor)
UNARY(j0) UNARY(j1) UNARY(lgamma) UNARY(log10) UNARY(log1p) UNARY(log2) UNARY(logb) UNARY(log)
UNARY(normcdf) UNARY(normcdfinv) UNARY(rcbrt) UNARY(rint) UNARY(round) UNARY(rsqrt)
UNARY(sin) UNARY(sinh) UNARY(sinpi) UNARY(sqrt) UNARY(tan) UNARY(tanh) UNARY(tgamma) UNARY(trunc)
UNARY(y0) UNARY(y1)

BINARY(copysign, copysignf, copysign)
BINARY(fdim, fdimf, fdim)
BINARY(fdivide, fdividef, ddivide)
BINARY(fmax, fmaxf, fmax)
BINARY(fmin, fminf, fmin)
BINARY(fmod, fmodf, fmod)
BINARY(hypot, hypotf, hypot)
BINARY(nextafter, nextafterf, nextafter)
BINARY(pow, powf, pow)
BINARY(remainder, remainderf, remainder)

/* checks a launch end to end: the sum of x and y */
VV_OP(testkernel, x[i] + y[i])

/* Poisson negative log-likelihood term per element: model - data * log(model) */
K(vec_computePoissonLikelihoodf, float), const float* data, const float* model) { IDX result[i] = model[i] - data[i] * logf(model[i]); }
K(vec_computePoissonLikelihood, double), const double* data, const double* model) { IDX result[i] = model[i] - data[i] * log(model[i]); }
